// The stand-in server (the real game can't be had here): loads the mod the way FML would, starts a
// MinecraftServer stand-in and runs console lines (see HOST.md for the list).
package standin;

import com.mojang.authlib.GameProfile;
import com.pixelmonmod.api.parsing.ParseAttempt;
import com.pixelmonmod.api.pokemon.PokemonSpecification;
import com.pixelmonmod.api.pokemon.PokemonSpecificationProxy;
import com.pixelmonmod.pixelmon.Pixelmon;
import com.pixelmonmod.pixelmon.api.economy.BankAccount;
import com.pixelmonmod.pixelmon.api.economy.BankAccountProxy;
import com.pixelmonmod.pixelmon.api.events.BeatWildPixelmonEvent;
import com.pixelmonmod.pixelmon.api.pokemon.Pokemon;
import com.pixelmonmod.pixelmon.api.storage.PCStorage;
import com.pixelmonmod.pixelmon.api.storage.PlayerPartyStorage;
import com.pixelmonmod.pixelmon.api.storage.StorageProxy;
import com.pixelmonmod.pixelmon.battles.controller.participants.PixelmonWrapper;
import com.pixelmonmod.pixelmon.battles.controller.participants.WildPixelmonParticipant;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class StandInServer {
    private static final Logger LOGGER = LogManager.getLogger("StandInServer");
    private static final String HELP = """
            join NAME | leave NAME | op NAME [LEVEL] | deop NAME | /COMMAND ... (console)
            NAME /COMMAND ... | NAME say TEXT | NAME click SLOT [right] | NAME close | NAME screen | NAME inv
            NAME give ITEM [COUNT] | NAME pokegive SPEC | NAME party | NAME pc | NAME money AMOUNT | NAME bal
            NAME beat SPEC | KILLER kill VICTIM | wait MS | stop""";

    private final MinecraftServer server;
    private boolean stopped;

    private StandInServer(MinecraftServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        StandInServer s;
        try {
            s = boot(Path.of("").toAbsolutePath());
        } catch (RuntimeException e) {
            LOGGER.error("Server failed to start", e);
            System.out.println("Server failed to start: " + describe(e));
            System.exit(1);
            return;
        }
        System.out.println("Server started");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!s.stopped && (line = in.readLine()) != null) {
            String out = s.run(line);
            if (!out.isEmpty()) {
                System.out.println(out);
            }
        }
        s.stop();
        System.out.println("Server stopped");
    }

    /** Loads the mod (once per JVM, like a game process) and starts a server in workDir. */
    public static synchronized StandInServer boot(Path workDir) {
        if (ServerLifecycleHooks.getCurrentServer() != null) {
            throw new IllegalStateException("A stand-in server is already running in this JVM; stop() it first");
        }
        workDir = workDir.toAbsolutePath().normalize();
        try {
            Files.createDirectories(workDir);
        } catch (IOException e) {
            throw new RuntimeException("Cannot create " + workDir, e);
        }
        FMLPaths.setGameDir(workDir);
        Pixelmon.init(); // Pixelmon loads before the mod (its items, balls)
        ModLoader.loadMods();

        MinecraftServer server = new MinecraftServer(workDir);
        ServerLifecycleHooks.setCurrentServer(server);
        try {
            // NeoForge also posts ServerAboutToStartEvent before the server starts; this stub
            // never posts it.
            PermissionAPI.initializePermissionAPI(); // posts PermissionGatherEvent.Nodes
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
            NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
            NeoForge.EVENT_BUS.post(new ServerStartedEvent(server));
        } catch (RuntimeException e) {
            ServerLifecycleHooks.setCurrentServer(null);
            throw e;
        }
        StandInServer s = new StandInServer(server);
        s.tick();
        return s;
    }

    public MinecraftServer server() {
        return server;
    }

    /** Runs one console line, then a tick; returns what was printed meanwhile. */
    public String run(String line) {
        if (stopped) {
            return "The server has stopped";
        }
        List<String> out = new ArrayList<>();
        Consumer<String> previous = server.output;
        server.output = out::add;
        try {
            try {
                handle(line.strip());
            } catch (ConsoleError e) {
                server.print(e.getMessage());
            } catch (Throwable t) {
                LOGGER.error("Console line failed: {}", line, t);
                server.print("Error: " + describe(t));
            }
            if (!stopped) {
                // Ticks run only at boot and after each console line, while a real server ticks
                // about twenty times a second on its own.
                tick();
            }
        } finally {
            server.output = previous;
        }
        return String.join("\n", out);
    }

    /** Stops the server: stopping event, players leave, Pixelmon storage saved, stopped event. */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        try {
            guarded("ServerStoppingEvent", () -> NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server)));
            for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) {
                guarded("logging out " + p.getScoreboardName(), () -> logOut(p));
            }
            guarded("queued tasks", server::runQueuedTasks);
            guarded("saving Pixelmon storage", StorageProxy::saveAll);
            guarded("ServerStoppedEvent", () -> NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server)));
        } finally {
            ServerLifecycleHooks.setCurrentServer(null);
        }
    }

    // What a server tick does for us: queued tasks, then every open menu sends its changes.
    private void tick() {
        server.runQueuedTasks();
        for (ServerPlayer p : List.copyOf(server.getPlayerList().getPlayers())) {
            AbstractContainerMenu menu = p.containerMenu;
            // Vanilla's tick also closes a menu that is no longer stillValid; no such check is
            // made here.
            if (menu != null && menu != p.inventoryMenu) {
                guarded("broadcastChanges for " + p.getScoreboardName(), menu::broadcastChanges);
            }
        }
        server.runQueuedTasks();
    }

    private void guarded(String what, Runnable r) {
        try {
            r.run();
        } catch (Throwable t) {
            LOGGER.error("{} failed", what, t);
            server.print("Error (" + what + "): " + describe(t));
        }
    }

    // ---- console lines ----

    private void handle(String line) throws InterruptedException {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line);
            return;
        }
        String[] w = line.split("\\s+");
        switch (w[0]) {
            case "help" -> server.print(HELP);
            case "join" -> join(arg(w, 1, "join NAME"));
            case "leave" -> {
                ServerPlayer p = online(arg(w, 1, "leave NAME"));
                logOut(p);
                broadcast(p.getScoreboardName() + " left the game");
            }
            case "op" -> op(arg(w, 1, "op NAME [LEVEL]"), w.length > 2 ? integer(w[2], 0, 4) : 4);
            case "deop" -> op(arg(w, 1, "deop NAME"), 0);
            // Nothing ticks while the thread sleeps, so queued tasks wait for the tick after this
            // line, unlike on a real server.
            case "wait" -> Thread.sleep(integer(arg(w, 1, "wait MS"), 0, Integer.MAX_VALUE));
            case "stop" -> stop();
            default -> playerLine(line, w);
        }
    }

    private void playerLine(String line, String[] w) {
        if (w.length < 2) {
            throw new ConsoleError("Unknown console line: " + line + " (type help)");
        }
        String rest = line.substring(w[0].length()).strip(); // everything after the name
        if (rest.startsWith("/")) {
            ServerPlayer p = online(w[0]);
            server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), rest);
            return;
        }
        String action = w[1];
        String tail = rest.substring(action.length()).strip(); // everything after the action
        switch (action) {
            case "say" -> say(online(w[0]), need(tail, "NAME say TEXT"));
            case "click" -> click(online(w[0]), w);
            case "close" -> {
                ServerPlayer p = online(w[0]);
                openMenu(p);
                p.closeContainer();
            }
            case "screen" -> screen(online(w[0]));
            case "inv" -> inv(online(w[0]));
            case "give" -> give(online(w[0]), w);
            case "pokegive" -> pokegive(online(w[0]), need(tail, "NAME pokegive SPEC"));
            case "party" -> party(online(w[0]));
            case "pc" -> pc(online(w[0]));
            case "money" -> money(online(w[0]), arg(w, 2, "NAME money AMOUNT"));
            case "bal" -> server.print(w[0] + "'s balance: " + bank(online(w[0])).getBalance().toPlainString());
            case "beat" -> beat(online(w[0]), need(tail, "NAME beat SPEC"));
            case "kill" -> kill(online(w[0]), online(arg(w, 2, "KILLER kill VICTIM")));
            default -> throw new ConsoleError("Unknown console line: " + line + " (type help)");
        }
    }

    private void join(String name) {
        if (!name.matches("[A-Za-z0-9_]{1,16}") || List.of("help", "join", "leave", "op", "deop", "wait", "stop").contains(name)) {
            throw new ConsoleError("Invalid player name: " + name);
        }
        if (server.getPlayerList().getPlayerByName(name) != null) {
            throw new ConsoleError(name + " is already online");
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = new GameProfile(uuid, name);
        server.getProfileCache().add(profile);
        ServerPlayer p = new ServerPlayer(server, profile);
        server.getPlayerList().add(p);
        // Pixelmon's storage for the player: loaded, or created empty on the first join.
        StorageProxy.getPartyNow(p);
        StorageProxy.getPCForPlayerNow(p);
        BankAccountProxy.getBankAccountNow(p);
        broadcast(name + " joined the game");
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(p));
    }

    /**
     * Leaving posts no PlayerLoggedOutEvent, which NeoForge posts when a player logs out.
     */
    private void logOut(ServerPlayer p) {
        server.getPlayerList().remove(p); // closes the open menu first
        StorageProxy.saveAll();
    }

    private void op(String name, int level) {
        server.getPlayerList().setOpLevel(name, level);
        server.print(level > 0 ? "Made " + name + " a server operator (level " + level + ")"
                : "Made " + name + " no longer a server operator");
    }

    private void say(ServerPlayer p, String text) {
        ServerChatEvent event = NeoForge.EVENT_BUS.post(new ServerChatEvent(p, text));
        if (!event.isCanceled()) {
            broadcast("<" + p.getScoreboardName() + "> " + text);
        }
    }

    private void click(ServerPlayer p, String[] w) {
        AbstractContainerMenu menu = openMenu(p);
        int slot = integer(arg(w, 2, "NAME click SLOT [right]"), -999, Integer.MAX_VALUE);
        int button = 0;
        if (w.length > 3) {
            switch (w[3]) {
                case "right" -> button = 1;
                case "left" -> button = 0;
                default -> throw new ConsoleError("Usage: NAME click SLOT [right]");
            }
        }
        if (slot != -999 && slot != -1 && (slot < 0 || slot >= menu.slots.size())) {
            throw new ConsoleError("No slot " + slot + " in the open menu (0.." + (menu.slots.size() - 1) + ")");
        }
        menu.clicked(slot, button, ClickType.PICKUP, p);
    }

    private void screen(ServerPlayer p) {
        AbstractContainerMenu menu = openMenu(p);
        Component title = p.getOpenMenuTitle();
        server.print("title: " + (title == null ? "" : title.getString()));
        for (int i = 0; i < menu.slots.size(); i++) {
            ItemStack stack = menu.getSlot(i).getItem();
            if (!stack.isEmpty()) {
                printStack(i, stack);
            }
        }
    }

    private void inv(ServerPlayer p) {
        Inventory inv = p.getInventory();
        boolean any = false;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (!stack.isEmpty()) {
                printStack(i, stack);
                any = true;
            }
        }
        if (!any) {
            server.print(p.getScoreboardName() + "'s inventory is empty");
        }
    }

    private void printStack(int slot, ItemStack stack) {
        StringBuilder sb = new StringBuilder();
        sb.append(slot).append(": ").append(BuiltInRegistries.ITEM.getKey(stack.getItem())).append(" x").append(stack.getCount());
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        if (name != null) {
            sb.append(" \"").append(name.getString()).append('"');
        }
        ItemLore lore = stack.get(DataComponents.LORE);
        if (lore != null) {
            for (Component line : lore.lines()) {
                sb.append("\n    | ").append(line.getString());
            }
        }
        server.print(sb.toString());
    }

    private void give(ServerPlayer p, String[] w) {
        String id = arg(w, 2, "NAME give ITEM [COUNT]");
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null || !BuiltInRegistries.ITEM.containsKey(rl)) {
            throw new ConsoleError("Unknown item: " + id);
        }
        Item item = BuiltInRegistries.ITEM.get(rl);
        int count = w.length > 3 ? integer(w[3], 1, 6400) : 1;
        int dropped = 0;
        for (int left = count; left > 0; ) {
            int n = Math.min(left, Math.max(1, item.getDefaultMaxStackSize()));
            left -= n;
            ItemStack stack = new ItemStack(item, n);
            if (!p.getInventory().add(stack) && !stack.isEmpty()) {
                dropped += stack.getCount();
                p.drop(stack, false);
            }
        }
        server.print("Gave " + count + " " + rl + " to " + p.getScoreboardName()
                + (dropped > 0 ? " (inventory full: " + dropped + " dropped)" : ""));
    }

    private Pokemon pokemon(String spec) {
        ParseAttempt<PokemonSpecification> attempt;
        try {
            attempt = PokemonSpecificationProxy.create(spec);
        } catch (RuntimeException e) {
            throw new ConsoleError("Bad Pokémon spec: " + spec + " (" + e.getMessage() + ")");
        }
        if (attempt == null || !attempt.wasSuccess()) {
            throw new ConsoleError("Bad Pokémon spec: " + spec + (attempt == null ? "" : " (" + attempt.getError() + ")"));
        }
        Pokemon pokemon = attempt.get().create();
        if (pokemon == null || pokemon.getSpecies() == null) {
            throw new ConsoleError("Bad Pokémon spec: " + spec + " (no such species)");
        }
        return pokemon;
    }

    private void pokegive(ServerPlayer p, String spec) {
        Pokemon pokemon = pokemon(spec);
        if (!StorageProxy.getPartyNow(p).add(pokemon)) { // the party sends it to the PC when full
            throw new ConsoleError(p.getScoreboardName() + "'s party and PC are full");
        }
        server.print("Gave " + p.getScoreboardName() + " " + pokemon + " (" + pokemon.getPosition() + ")");
    }

    private void party(ServerPlayer p) {
        PlayerPartyStorage party = StorageProxy.getPartyNow(p);
        boolean any = false;
        for (int i = 0; i < 6; i++) {
            Pokemon pokemon = party.get(i);
            if (pokemon != null) {
                server.print("slot " + i + ": " + pokemon);
                any = true;
            }
        }
        if (!any) {
            server.print(p.getScoreboardName() + "'s party is empty");
        }
    }

    private void pc(ServerPlayer p) {
        PCStorage pc = StorageProxy.getPCForPlayerNow(p);
        boolean any = false;
        for (int b = 0; b < pc.getBoxCount(); b++) {
            Pokemon[] box = pc.getBox(b).getAll();
            for (int i = 0; i < box.length; i++) {
                if (box[i] != null) {
                    server.print("box " + b + " slot " + i + ": " + box[i]);
                    any = true;
                }
            }
        }
        if (!any) {
            server.print(p.getScoreboardName() + "'s PC is empty");
        }
    }

    private BankAccount bank(ServerPlayer p) {
        BankAccount account = BankAccountProxy.getBankAccountNow(p);
        if (account == null) {
            throw new ConsoleError(p.getScoreboardName() + " has no bank account");
        }
        return account;
    }

    private void money(ServerPlayer p, String amountText) {
        BigDecimal amount;
        try {
            amount = new BigDecimal(amountText);
        } catch (NumberFormatException e) {
            throw new ConsoleError("Not an amount: " + amountText);
        }
        BankAccount account = bank(p);
        if (amount.signum() >= 0) {
            account.add(amount);
        } else if (!account.take(amount.negate())) {
            throw new ConsoleError(p.getScoreboardName() + " has less than " + amount.negate().toPlainString());
        }
        server.print(p.getScoreboardName() + "'s balance: " + account.getBalance().toPlainString());
    }

    private void beat(ServerPlayer p, String spec) {
        Pokemon pokemon = pokemon(spec);
        server.print(p.getScoreboardName() + " beat a wild " + pokemon.getSpecies().getName());
        // Only the event is posted and no battle is run, unlike in the game, where the event
        // follows a won wild battle.
        Pixelmon.EVENT_BUS.post(new BeatWildPixelmonEvent(p, new WildPixelmonParticipant(new PixelmonWrapper(pokemon))));
    }

    private void kill(ServerPlayer killer, ServerPlayer victim) {
        // Only the event and the death message happen: the victim keeps its health and items and
        // does not respawn, unlike a real death.
        LivingDeathEvent event = NeoForge.EVENT_BUS.post(new LivingDeathEvent(victim, new DamageSource(killer)));
        if (!event.isCanceled()) {
            broadcast(victim.getScoreboardName() + " was slain by " + killer.getScoreboardName());
        }
    }

    // ---- helpers ----

    /** To the console and every online player, as the server does with chat, joins and deaths. */
    private void broadcast(String text) {
        server.getPlayerList().broadcastSystemMessage(Component.literal(text), false);
    }

    private ServerPlayer online(String name) {
        ServerPlayer p = server.getPlayerList().getPlayerByName(name);
        if (p == null) {
            throw new ConsoleError("No player named " + name + " is online");
        }
        return p;
    }

    private static AbstractContainerMenu openMenu(ServerPlayer p) {
        AbstractContainerMenu menu = p.containerMenu;
        if (menu == null || menu == p.inventoryMenu) {
            throw new ConsoleError(p.getScoreboardName() + " has no menu open");
        }
        return menu;
    }

    private static String arg(String[] w, int i, String usage) {
        if (w.length <= i) {
            throw new ConsoleError("Usage: " + usage);
        }
        return w[i];
    }

    private static String need(String text, String usage) {
        if (text.isEmpty()) {
            throw new ConsoleError("Usage: " + usage);
        }
        return text;
    }

    private static int integer(String s, int min, int max) {
        try {
            int n = Integer.parseInt(s);
            if (n >= min && n <= max) {
                return n;
            }
        } catch (NumberFormatException ignored) {
            // fall through
        }
        throw new ConsoleError("Not a number from " + min + " to " + max + ": " + s);
    }

    private static String describe(Throwable t) {
        return t.getMessage() == null ? t.getClass().getName() : t.getClass().getSimpleName() + ": " + t.getMessage();
    }

    /** A console line the server can't run; its message is printed as is. */
    private static final class ConsoleError extends RuntimeException {
        ConsoleError(String message) {
            super(message, null, false, false);
        }
    }
}
