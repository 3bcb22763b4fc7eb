/*
 * Bootstraps the mod. The constructor loads configuration, JSON quest storage, the economy and
 * webhook settings into a single instance that static getters expose, and hooks up the event
 * listeners. When the server starts, its lifecycle events bind the running server, initialise the
 * per-player stores against it and register every command tree. When it stops, they flush both
 * quest repositories and save progress and submissions, then clear the server reference. reloadAll
 * can be called again at runtime to rebuild the config, repositories, economy and webhook
 * settings.
 */
package me.spin.trainerquests;

import com.pixelmonmod.pixelmon.Pixelmon;

import java.nio.file.Path;

import me.spin.trainerquests.command.BlacklistCommand;
import me.spin.trainerquests.command.PlayerQuestCommand;
import me.spin.trainerquests.command.RankCommand;
import me.spin.trainerquests.command.TQAdminCommand;
import me.spin.trainerquests.command.TQCommand;
import me.spin.trainerquests.command.TQCommands;
import me.spin.trainerquests.command.TQUserInfoCommand;
import me.spin.trainerquests.command.WebhookCommand;
import me.spin.trainerquests.config.BlacklistConfig;
import me.spin.trainerquests.config.TrainerQuestsConfig;
import me.spin.trainerquests.econ.EconomyService;
import me.spin.trainerquests.econ.NoopEconomyService;
import me.spin.trainerquests.listener.BeatWildListener;
import me.spin.trainerquests.listener.JoinListener;
import me.spin.trainerquests.progress.EscrowStore;
import me.spin.trainerquests.progress.NotificationStore;
import me.spin.trainerquests.progress.PlayerQuestProgressStore;
import me.spin.trainerquests.progress.PlayerSubmissionStore;
import me.spin.trainerquests.rank.PlayerRankStore;
import me.spin.trainerquests.rank.RankManager;
import me.spin.trainerquests.storage.JsonQuestRepository;
import me.spin.trainerquests.storage.QuestRepository;
import me.spin.trainerquests.webhook.WebhookEvents;
import me.spin.trainerquests.webhook.WebhooksConfig;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod("trainerquests")
@EventBusSubscriber(modid = TrainerQuests.MOD_ID)
public class TrainerQuests {
    public static final String MOD_ID = "trainerquests";
    public static final Logger LOGGER = LogManager.getLogger(MOD_ID);

    /**
     * Set once in the constructor. Every static getter below dereferences it, so calling one
     * before the mod is constructed throws a NullPointerException.
     */
    private static TrainerQuests instance;

    private TrainerQuestsConfig config;
    private BlacklistConfig blacklistConfig;
    public WebhooksConfig webhooksConfig;
    private QuestRepository repo;
    private EconomyService economy;
    private QuestRepository adminRepo;
    private QuestRepository playerRepo;
    /**
     * Holds the running server between ServerStartingEvent and ServerStoppingEvent, and is null
     * before start and after stop.
     */
    public static MinecraftServer server;

    /**
     * instance is assigned before anything else so the static getters work for code reached during
     * construction. reloadAll fills the config, repositories, economy and webhook settings. The
     * lines after it load the main and webhook config a second time and the blacklist config for
     * the first time, so blacklistConfig stays null until then.
     */
    public TrainerQuests(IEventBus bus) {
        instance = this;
        reloadAll();
        bus.addListener(TrainerQuests::onModLoad);
        NeoForge.EVENT_BUS.register(new JoinListener());
        this.config = TrainerQuestsConfig.loadOrCreate();
        this.blacklistConfig = BlacklistConfig.loadOrCreate();
        this.webhooksConfig = WebhooksConfig.loadOrCreate();
        WebhookEvents.CFG = this.webhooksConfig;

    }

    /**
     * Runs on the mod event bus during common setup and registers the wild-battle listener on
     * Pixelmon's own event bus.
     */
    public static void onModLoad(FMLCommonSetupEvent event) {

        Pixelmon.EVENT_BUS.register(new BeatWildListener());
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // Stored first because the store initialisers below are handed this server.
        TrainerQuests.server = event.getServer();

        PlayerQuestProgressStore.initIfNeeded(TrainerQuests.server);
        PlayerSubmissionStore.get().init(TrainerQuests.server);

        EscrowStore.init(server);
        NotificationStore.get().init(server);

        // Ensure rank manager & xp store are initialized
        Path configDir = FMLPaths.CONFIGDIR.get().resolve("trainerquests");
        // Rank definitions are read from the trainerquests folder under the config directory,
        // while the rank store is tied to the running server.
        RankManager.init(configDir);
        PlayerRankStore.init(TrainerQuests.server);

    }

    /**
     * Reload config + storage + economy + webhooks config at runtime.
     */
    public synchronized void reloadAll() {
        // synchronized keeps two reloads from interleaving. Config is loaded first because storage
        // and economy read its paths and currency symbol, and WebhookEvents.CFG is then pointed at
        // the new webhook settings.
        reloadConfig();
        initStorage();
        initEconomy();
        this.webhooksConfig = WebhooksConfig.loadOrCreate();
        WebhookEvents.CFG = this.webhooksConfig;
        LOGGER.info("[Trainerquests] Reload complete. Storage={}, Econ={}",
                config.storageBackend, config.currencyType);
    }

    /**
     * A failed load is logged and replaced with defaults, so config is never null afterwards and
     * the log line in reloadAll can read it.
     */
    private void reloadConfig() {
        try {
            this.config = TrainerQuestsConfig.loadOrCreate();
        } catch (Exception e) {
            LOGGER.error("Failed to load TrainerQuestsConfig", e);
            this.config = new TrainerQuestsConfig(); // fallback defaults
        }
    }

    private void initStorage() {
        // Always JSON storage.
        this.adminRepo = new JsonQuestRepository(
                config.jsonAdminPath != null ? config.jsonAdminPath : "config/trainerquests/admin_quests.json");
        this.playerRepo = new JsonQuestRepository(
                config.jsonPlayerPath != null ? config.jsonPlayerPath : "config/trainerquests/player_quests.json");
        LOGGER.info("[Trainerquests] Using JSON storage (admin={}, player={})",
                config.jsonAdminPath, config.jsonPlayerPath);
    }

    private void initEconomy() {
        // The economy receives only the configured currency symbol.
        this.economy = new NoopEconomyService(config.currencySymbol);
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
    }

    @SubscribeEvent
    public static void onCommandRegister(RegisterCommandsEvent event) {
        // Several of these register a root literal tq. Brigadier merges same-named literals into
        // one node and keeps the requirement of the first one registered. Because TQCommand is
        // registered first here, its permission check governs the whole /tq tree, including the
        // subcommands added afterwards.
        TQCommand.register(event.getDispatcher());
        TQAdminCommand.register(event.getDispatcher());
        RankCommand.register(event.getDispatcher());
        PlayerQuestCommand.register(event.getDispatcher());
        BlacklistCommand.register(event.getDispatcher());
        WebhookCommand.register(event.getDispatcher());
        TQUserInfoCommand.register(event.getDispatcher());
        TQCommands.register(event.getDispatcher());
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {

        // The null checks skip flushing a repository that was never created. Both repositories are
        // flushed before the progress and submission stores are saved.
        if (getAdminRepo() != null)
            getAdminRepo().flush();
        if (getPlayerRepo() != null)
            getPlayerRepo().flush();
        PlayerQuestProgressStore.saveAll();
        PlayerSubmissionStore.get().save();
        // Cleared last so getServer returns null once the server is stopping.
        TrainerQuests.server = null;
    }

    public static MinecraftServer getServer() {
        return server;
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
    }

    // ---- Global access ----
    public static TrainerQuests getInstance() {
        return instance;
    }

    public static Logger getLogger() {
        return LOGGER;
    }

    public static TrainerQuestsConfig getConfig() {
        return instance.config;
    }

    public static BlacklistConfig getBlacklistConfig() {
        return instance.blacklistConfig;
    }

    public static WebhooksConfig getWebhooksConfig() {
        return instance.webhooksConfig;
    }

    public static QuestRepository getRepo() {
        return instance.repo;
    } // never assigned, always null

    public static EconomyService getEconomy() {
        return instance.economy;
    }

    public static QuestRepository getAdminRepo() {
        return instance.adminRepo;
    }

    public static QuestRepository getPlayerRepo() {
        return instance.playerRepo;
    }
}
