/*
 * Builds the operator-only "/tq admin" command tree, which edits player XP and ranks, refunds or
 * releases escrowed Pokémon, finds quest ids by name, prints per-player quest progress, deletes
 * cancelled or expired quests and reloads rank data. Every subcommand hangs under one requires
 * check, so permission is decided for the source before any executor can run. Executors that take
 * a quest id share one sequence: parse the UUID, fetch the admin QuestRepository, load the quest,
 * then read or clear the escrow, progress, submission and notification stores, all keyed by quest
 * id and player id. Private helpers at the end format names, timestamps and battle counters for
 * chat output.
 */
package me.spin.trainerquests.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import me.spin.trainerquests.TrainerQuests;
import me.spin.trainerquests.model.BattleRequirement;
import me.spin.trainerquests.model.Quest;
import me.spin.trainerquests.progress.EscrowStore;
import me.spin.trainerquests.progress.NotificationStore;
import me.spin.trainerquests.progress.PlayerQuestProgressStore;
import me.spin.trainerquests.progress.PlayerSubmissionStore;
import me.spin.trainerquests.rank.PlayerRankStore;
import me.spin.trainerquests.rank.Rank;
import me.spin.trainerquests.rank.RankManager;
import me.spin.trainerquests.storage.QuestRepository;
import me.spin.trainerquests.util.ColorTranslator;
import me.spin.trainerquests.util.EconomyCompat;
import me.spin.trainerquests.wizard.AdminWizardManager;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.TextColor;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforge.server.permission.PermissionAPI;
import net.neoforged.neoforge.server.permission.exceptions.UnregisteredPermissionException;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;
import net.neoforged.neoforge.server.permission.nodes.PermissionTypes;

/**
 * Holds only static members: the permission node, the registration entry point and formatting
 * helpers. No per-command state is kept between invocations, so each executor reads everything it
 * needs from the stores at the moment it runs.
 */
public final class TQAdminCommand {

    /**
     * Boolean permission node tq:admin. Its default resolver grants it only to players at
     * permission level 4, the same level hasPermission falls back to. PermissionAPI.getPermission
     * throws UnregisteredPermissionException for a node the permission system does not know, and
     * hasPermission catches that case.
     */
    private static final PermissionNode<Boolean> TQ_ADMIN = new PermissionNode<>(
            ResourceLocation.fromNamespaceAndPath("tq", "admin"),
            PermissionTypes.BOOLEAN,
            (player, uuid, ctx) -> player.hasPermissions(4)
    );

    /**
     * The admin subtree is gated by the requires call below. Each executes lambda returns 0 on a
     * handled failure, so callers such as command blocks can tell success from failure.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // The tree is literal "tq", then literal "admin" carrying the permission check, then one
        // branch per subcommand. Brigadier runs only the executes lambda on the deepest node the
        // typed input reaches, so each branch repeats its own validation instead of sharing it.
        d.register(
                Commands.literal("tq")
                        .then(Commands.literal("admin")
                                .requires(TQAdminCommand::hasPermission)

                                .then(Commands.literal("create")
                                        .executes(ctx -> {
                                            // getPlayerOrException throws CommandSyntaxException
                                            // for console or command-block sources, and Brigadier
                                            // reports that as a command error. The wizard can
                                            // therefore only be opened from an in-game player, and
                                            // the line after it is reached only with a real
                                            // ServerPlayer.
                                            ServerPlayer sp = ctx.getSource().getPlayerOrException();
                                            AdminWizardManager.open(sp);
                                            return 1;
                                        })
                                )

                                .then(Commands.literal("addxp")
                                        .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                                .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                                        .executes(ctx -> {
                                                            // The player argument accepts a name or a selector,
                                                            // so the collection can hold several profiles; each
                                                            // one gets the same XP change and its own feedback
                                                            // line.
                                                            Collection<GameProfile> profiles = GameProfileArgument.getGameProfiles(ctx, "player");
                                                            // integer(1) rejects zero and negative values while
                                                            // the command is parsed, so amount is at least 1 by
                                                            // the time this executor runs.
                                                            int amount = IntegerArgumentType.getInteger(ctx, "amount");
                                                            for (GameProfile profile : profiles) {
                                                                UUID id = profile.getId();
                                                                PlayerRankStore.addXp(id, amount);
                                                                // The true flag makes the feedback visible to other
                                                                // operators as well as the caller. The Supplier
                                                                // builds the chat component only when it is needed,
                                                                // and it captures profile and amount, which are
                                                                // effectively final inside this loop iteration.
                                                                ctx.getSource().sendSuccess(() ->
                                                                                ColorTranslator.withPrefix("&#43e97b:#38f9d7\u2713 Added " + amount + " XP to " + profile.getName()),
                                                                        true);
                                                            }
                                                            // Returns 1 whatever the number of profiles changed.
                                                            // Only the refund, questid, questProgress and
                                                            // purgeExpired executors return a count instead of a
                                                            // flag.
                                                            return 1;
                                                        })
                                                )
                                        )
                                )

                                .then(Commands.literal("removexp")
                                        .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                                .then(Commands.argument("amount", IntegerArgumentType.integer(1))
                                                        .executes(ctx -> {
                                                            Collection<GameProfile> profiles = GameProfileArgument.getGameProfiles(ctx, "player");
                                                            int amount = IntegerArgumentType.getInteger(ctx, "amount");
                                                            for (GameProfile profile : profiles) {
                                                                UUID id = profile.getId();
                                                                // Reads the current XP first so the subtraction can
                                                                // be capped against it on the next line.
                                                                int current = PlayerRankStore.getXp(id);
                                                                // The delta passed is the negative of the smaller of
                                                                // the request and the current XP. With amount 50 and
                                                                // current 30 it passes -30; with amount 20 and
                                                                // current 30 it passes -20. The subtraction never
                                                                // asks for more XP than getXp reported.
                                                                PlayerRankStore.addXp(id, -Math.min(amount, current));
                                                                ctx.getSource().sendSuccess(() ->
                                                                                ColorTranslator.withPrefix("&#f12711:#f5af19\u2716 Removed " + amount + " XP from " + profile.getName()),
                                                                        true);
                                                            }
                                                            return 1;
                                                        })
                                                )
                                        )
                                )

                                .then(Commands.literal("setxp")
                                        .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                                .then(Commands.argument("amount", IntegerArgumentType.integer(0))
                                                        .executes(ctx -> {
                                                            Collection<GameProfile> profiles = GameProfileArgument.getGameProfiles(ctx, "player");
                                                            int amount = IntegerArgumentType.getInteger(ctx, "amount");
                                                            for (GameProfile profile : profiles) {
                                                                UUID id = profile.getId();
                                                                // Turns an absolute target into a delta for addXp by
                                                                // subtracting the current value. With target 100 and
                                                                // current 140 it passes -40; with target 100 and
                                                                // current 0 it passes +100. integer(0) allows a
                                                                // target of zero.
                                                                PlayerRankStore.addXp(id, amount - PlayerRankStore.getXp(id));
                                                                ctx.getSource().sendSuccess(() ->
                                                                                ColorTranslator.withPrefix("&#f7971e:#ffd200\u26a1 Set XP of " + profile.getName() + " to " + amount),
                                                                        true);
                                                            }
                                                            return 1;
                                                        })
                                                )
                                        )
                                )

                                .then(Commands.literal("refund")
                                        .then(Commands.argument("questId", StringArgumentType.word())
                                                .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                                        .executes(ctx -> {
                                                            // Refund takes a quest id plus one or more players.
                                                            // For each player who has not completed the quest,
                                                            // it returns escrowed Pokémon and clears battle
                                                            // progress, then saves the stores once at the end.
                                                            String questIdArg = StringArgumentType.getString(ctx, "questId");
                                                            UUID questUUID;
                                                            try {
                                                                // UUID.fromString throws IllegalArgumentException on
                                                                // malformed text. Catching it lets the admin see the
                                                                // offending input and the command return 0, instead
                                                                // of surfacing an unhandled exception.
                                                                questUUID = UUID.fromString(questIdArg);
                                                            } catch (IllegalArgumentException e) {
                                                                ctx.getSource().sendFailure(ColorTranslator.withPrefix(
                                                                        "&#ff416c:#ff4b2b\u2716 Invalid quest ID format: " + questIdArg));
                                                                return 0;
                                                            }

                                                            QuestRepository repo = TrainerQuests.getAdminRepo();
                                                            // A null repository stops the command before any
                                                            // quest or player is read. The same guard appears in
                                                            // every subcommand that touches quests.
                                                            if (repo == null) {
                                                                ctx.getSource().sendFailure(ColorTranslator.withPrefix(
                                                                        "&#ff416c:#ff4b2b\u2716 Quest repository unavailable"));
                                                                return 0;
                                                            }

                                                            Optional<Quest> questOpt = repo.get(questUUID);
                                                            if (questOpt.isEmpty()) {
                                                                ctx.getSource().sendFailure(ColorTranslator.withPrefix(
                                                                        "&#ff416c:#ff4b2b\u2716 No quest found with ID " + questIdArg));
                                                                return 0;
                                                            }

                                                            Quest quest = questOpt.get();
                                                            // Player profiles are resolved only after the quest
                                                            // has been validated, so a bad quest id fails the
                                                            // same way regardless of which players were named.
                                                            Collection<GameProfile> profiles = GameProfileArgument.getGameProfiles(ctx, "player");
                                                            int refundedPlayers = 0;

                                                            for (GameProfile profile : profiles) {
                                                                UUID playerId = profile.getId();

                                                                int completions = PlayerSubmissionStore.get()
                                                                        .getPlayerCount(quest.id, playerId);
                                                                // A player with one or more completions gets a
                                                                // failure line and is skipped. Their escrow, battle
                                                                // progress and submission records stay untouched,
                                                                // and they are left out of refundedPlayers.
                                                                if (completions > 0) {
                                                                    ctx.getSource().sendFailure(ColorTranslator.withPrefix(
                                                                            "&#ff416c:#ff4b2b\u2716 Player " + profile.getName() +
                                                                                    " already completed '" + safeName(quest.name) + "'."));
                                                                    continue;
                                                                }

                                                                // Copies the escrowed ids into a new list before
                                                                // clearPlayerForQuest runs. Every later mons.size()
                                                                // then reads this snapshot, whatever the clear does
                                                                // to the store's own set.
                                                                List<UUID> mons = new ArrayList<>(EscrowStore.listMonsForQuest(quest.id, playerId));

                                                                if (!mons.isEmpty()) {
                                                                    // Escrow is cleared before the notification is
                                                                    // queued. A failing notification is swallowed, so it
                                                                    // can never leave the Pokémon held in escrow.
                                                                    EscrowStore.clearPlayerForQuest(quest.id, playerId);
                                                                    try {
                                                                        // The notification is queued whether the player is
                                                                        // online or not, unlike cancel, which messages
                                                                        // online players directly. The entry carries the
                                                                        // quest id, the safeName display name and the number
                                                                        // of Pokémon returned.
                                                                        NotificationStore.get().add(playerId,
                                                                                new NotificationStore.Entry(
                                                                                        quest.id,
                                                                                        safeName(quest.name),
                                                                                        mons.size()
                                                                                ));
                                                                    } catch (Throwable ignored) {
                                                                        // Ignore notification errors
                                                                    }
                                                                    // Feedback is sent only for players who actually had
                                                                    // escrow, so a player with nothing held still counts
                                                                    // toward the total below but gets no per-player
                                                                    // line.
                                                                    ctx.getSource().sendSuccess(() ->
                                                                                    ColorTranslator.withPrefix("&#43e97b:#38f9d7\u2714 Refunded " + mons.size() +
                                                                                            " escrowed Pok\u00e9mon to " + profile.getName()),
                                                                            true);
                                                                }

                                                                // Clears both counters that battleProgress displays:
                                                                // the regular battle counter and the defeat-player
                                                                // counter. Failures are swallowed so one bad record
                                                                // does not stop the loop over the remaining players.
                                                                try {
                                                                    PlayerQuestProgressStore.clearBattleProgress(playerId, quest.id);
                                                                    PlayerQuestProgressStore.clearPlayerBattleProgress(playerId, quest.id);
                                                                } catch (Throwable ignored) {
                                                                    // Ignore
                                                                }

                                                                // Counts every player not skipped for completions,
                                                                // whether or not any escrow was found. The total can
                                                                // therefore exceed the number of per-player refund
                                                                // lines.
                                                                refundedPlayers++;
                                                            }

                                                            // The three stores are saved once after the loop
                                                            // rather than per player, each in its own try. A
                                                            // failure saving one store does not prevent the
                                                            // others from being saved, and no error is shown.
                                                            try {
                                                                EscrowStore.saveAll();
                                                            } catch (Throwable ignored) {
                                                                // Ignore
                                                            }
                                                            try {
                                                                NotificationStore.get().save();
                                                            } catch (Throwable ignored) {
                                                                // Ignore
                                                            }
                                                            try {
                                                                PlayerSubmissionStore.get().save();
                                                            } catch (Throwable ignored) {
                                                                // Ignore
                                                            }

                                                            // Copied into a final local because the Supplier
                                                            // lambda below can only capture effectively-final
                                                            // variables, and refundedPlayers is modified in the
                                                            // loop.
                                                            final int totalRefunded = refundedPlayers;
                                                            if (totalRefunded > 0) {
                                                                ctx.getSource().sendSuccess(() ->
                                                                                ColorTranslator.withPrefix("&#56ab2f:#a8e063\u2714 Refunded quest progress for " +
                                                                                        totalRefunded + " player(s)."),
                                                                        true);
                                                            }

                                                            // Returns the number of players processed. The
                                                            // result is 0 when every named player had already
                                                            // completed the quest, so a command block sees the
                                                            // run as a failure.
                                                            return refundedPlayers;
                                                        })
                                                )
                                        )
                                )

                                .then(Commands.literal("setrank")
                                        .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                                .then(Commands.argument("rankId", IntegerArgumentType.integer(0))
                                                        .executes(ctx -> {
                                                            Collection<GameProfile> profiles = GameProfileArgument.getGameProfiles(ctx, "player");
                                                            int rankId = IntegerArgumentType.getInteger(ctx, "rankId");
                                                            // The rank is looked up once before the loop. An
                                                            // unknown id fails with 0 before any player's XP is
                                                            // touched.
                                                            Rank rank = RankManager.getById(rankId);
                                                            if (rank == null) {
                                                                ctx.getSource().sendFailure(
                                                                        ColorTranslator.withPrefix("&#f00000:#ff7f7f\u2716 No rank found with id " + rankId));
                                                                return 0;
                                                            }
                                                            for (GameProfile profile : profiles) {
                                                                UUID id = profile.getId();
                                                                int xpNeeded = rank.xpRequired;
                                                                // Sets XP to exactly the rank's xpRequired through a
                                                                // delta. With xpRequired 500 and current 120 it
                                                                // passes +380; with current 900 it passes -400, so
                                                                // setrank can lower a player as well as raise one.
                                                                PlayerRankStore.addXp(id, xpNeeded - PlayerRankStore.getXp(id));
                                                                ctx.getSource().sendSuccess(() ->
                                                                        ColorTranslator.withPrefix("&#8e2de2:#4a00e0\u25c6 Set rank of " +
                                                                                profile.getName() + " to " + rank.name), true);
                                                            }
                                                            return 1;
                                                        })
                                                )
                                        )
                                )

                                .then(Commands.literal("questid")
                                        .then(Commands.argument("questName", StringArgumentType.greedyString())
                                                .executes(ctx -> {
                                                    // greedyString takes the rest of the input, spaces
                                                    // included. Lowercasing with Locale.ROOT, together
                                                    // with the lowercased stripped names below, makes
                                                    // the match case-insensitive and independent of the
                                                    // server locale.
                                                    String nameArg = StringArgumentType.getString(ctx, "questName").toLowerCase(Locale.ROOT);

                                                    QuestRepository repo = TrainerQuests.getAdminRepo();
                                                    if (repo == null) {
                                                        ctx.getSource().sendFailure(ColorTranslator.withPrefix(
                                                                "&#ff416c:#ff4b2b\u2716 Quest repository unavailable"));
                                                        return 0;
                                                    }

                                                    // The always-true predicate selects every quest the
                                                    // repository returns, so the search runs over the
                                                    // whole list.
                                                    List<Quest> allQuests = repo.list(q -> true, Integer.MAX_VALUE, 0);
                                                    // A null or empty list ends the command with a
                                                    // failure before any matching is attempted.
                                                    if (allQuests == null || allQuests.isEmpty()) {
                                                        ctx.getSource().sendFailure(ColorTranslator.withPrefix(
                                                                "&#ff416c:#ff4b2b\u2716 No quests found."));
                                                        return 0;
                                                    }

                                                    int matches = 0;
                                                    for (var q : allQuests) {
                                                        // Quests without a name are skipped and can never be
                                                        // found by this search.
                                                        if (q.name == null) continue;
                                                        // Color codes are removed before matching so they do
                                                        // not break up the words being searched. A stored
                                                        // name of "&#ff0000:#00ff00Fire Trial" becomes "fire
                                                        // trial", which a search for "fire" matches.
                                                        String plainName = stripColors(q.name).toLowerCase(Locale.ROOT);

                                                        if (plainName.contains(nameArg)) {
                                                            // The id is shown as a clickable component. Clicking
                                                            // copies the full UUID to the clipboard and hovering
                                                            // shows a hint, so the admin can paste the id into
                                                            // refund, cancel or questProgress.
                                                            Component clickableId = Component.literal(q.id.toString())
                                                                    .withStyle(style -> style
                                                                            .withColor(TextColor.fromRgb(0x00BFFF))
                                                                            .withClickEvent(new ClickEvent(
                                                                                    ClickEvent.Action.COPY_TO_CLIPBOARD,
                                                                                    q.id.toString()
                                                                            ))
                                                                            .withHoverEvent(new HoverEvent(
                                                                                    HoverEvent.Action.SHOW_TEXT,
                                                                                    Component.literal("Click to copy quest ID")
                                                                            ))
                                                                    );

                                                            // The prefix uses section-sign formatting codes
                                                            // written directly into the literal. The quest name
                                                            // is inserted as stored, not stripped, so its
                                                            // original text appears in the output.
                                                            Component msg = Component.literal("\u00a7eQuest \u00a7f'" + q.name + "' \u00a77\u2192 ID: \u00a7b")
                                                                    .append(clickableId);

                                                            // The false flag keeps these lines to the caller
                                                            // only. A search is not broadcast to other
                                                            // operators, unlike the XP and refund feedback.
                                                            ctx.getSource().sendSuccess(() -> msg, false);
                                                            matches++;
                                                        }
                                                    }

                                                    // The failure line is sent only when nothing
                                                    // matched, and it echoes the lowercased search text.
                                                    if (matches == 0) {
                                                        ctx.getSource().sendFailure(ColorTranslator.withPrefix(
                                                                "&#ff416c:#ff4b2b\u2716 No quests found matching '" + nameArg + "'"));
                                                    }

                                                    // Returns the match count, so one search can report
                                                    // several quests and a command block sees 0 as
                                                    // failure.
                                                    return matches;
                                                })
                                        )
                                )

                                .then(Commands.literal("cancel")
                                        .then(Commands.argument("questId", StringArgumentType.word())
                                                .executes(ctx -> {
                                                    // Cancel releases every player's escrow for the
                                                    // quest, tells each affected player, then deletes
                                                    // the quest from the repository.
                                                    String questIdArg = StringArgumentType.getString(ctx, "questId");
                                                    UUID questUUID;
                                                    try {
                                                        questUUID = UUID.fromString(questIdArg);
                                                    } catch (IllegalArgumentException e) {
                                                        ctx.getSource().sendFailure(ColorTranslator.withPrefix("&#ff416c:#ff4b2b\u2716 Invalid quest ID format: " + questIdArg));
                                                        return 0;
                                                    }

                                                    QuestRepository repo = TrainerQuests.getAdminRepo();
                                                    if (repo == null) {
                                                        ctx.getSource().sendFailure(ColorTranslator.withPrefix("&#ff416c:#ff4b2b\u2716 Quest repository unavailable"));
                                                        return 0;
                                                    }

                                                    var questOpt = repo.get(questUUID);
                                                    if (questOpt.isEmpty()) {
                                                        ctx.getSource().sendFailure(ColorTranslator.withPrefix("&#ff416c:#ff4b2b\u2716 No quest found with ID " + questIdArg));
                                                        return 0;
                                                    }

                                                    Quest quest = questOpt.get();

                                                    int playersRefunded = 0;
                                                    int monsReleasedTotal = 0;

                                                    // All escrow release runs inside one try. If
                                                    // anything throws, the error is logged and execution
                                                    // continues to the deletion below. The counters then
                                                    // hold whatever was counted before the throw.
                                                    try {
                                                        // Maps each player id to the Pokémon held for this
                                                        // quest, so cancel reaches every player who has
                                                        // escrow, not just named ones.
                                                        Map<UUID, List<UUID>> escrow = EscrowStore.getAllForQuest(questUUID);
                                                        for (Map.Entry<UUID, List<UUID>> entry : escrow.entrySet()) {
                                                            UUID playerId = entry.getKey();
                                                            List<UUID> mons = entry.getValue();
                                                            // Empty lists are skipped so playersRefunded and
                                                            // monsReleasedTotal count only players who actually
                                                            // had Pokémon held.
                                                            if (mons.isEmpty()) continue;

                                                            // Escrow is cleared before the player is told. A
                                                            // messaging or notification failure afterwards
                                                            // cannot leave the Pokémon held.
                                                            EscrowStore.clearPlayerForQuest(questUUID, playerId);
                                                            monsReleasedTotal += mons.size();
                                                            playersRefunded++;

                                                            MinecraftServer server = ctx.getSource().getServer();
                                                            // getPlayer returns null for players who are not
                                                            // online, which selects between the direct message
                                                            // and the stored notification.
                                                            ServerPlayer online = server.getPlayerList().getPlayer(playerId);
                                                            if (online != null) {
                                                                online.displayClientMessage(ColorTranslator.withPrefix(
                                                                        "&#f7971e:#ffd200\u26a0 Quest '" +
                                                                                (quest.name == null ? "Unnamed" : quest.name) +
                                                                                "' was cancelled. Your " + mons.size() +
                                                                                " stored Pok\u00e9mon were released (they remain in your PC)."), false);
                                                            } else {
                                                                // Offline players get a queued notification instead
                                                                // of a chat message. It carries the same name
                                                                // fallback and count used in the online branch.
                                                                NotificationStore.get().add(playerId,
                                                                        new NotificationStore.Entry(questUUID,
                                                                                quest.name == null ? "Unnamed" : quest.name,
                                                                                mons.size()));
                                                            }
                                                        }

                                                        // Unlike refund, saveAll is not wrapped on its own
                                                        // here. A failure jumps to the outer catch, which
                                                        // logs it and also skips the notification save.
                                                        EscrowStore.saveAll();
                                                        try {
                                                            NotificationStore.get().save();
                                                        } catch (Throwable ignored) {
                                                            // Ignore
                                                        }
                                                    } catch (Throwable t) {
                                                        TrainerQuests.getLogger().error("Error refunding escrow during quest cancel {}", questUUID, t);
                                                    }

                                                    // Deletion runs after the escrow attempt whatever
                                                    // its outcome, so the quest is removed even if
                                                    // releasing escrow failed. flush persists the
                                                    // deletion immediately.
                                                    repo.delete(questUUID);
                                                    repo.flush();

                                                    final int refundedPlayersFinal = playersRefunded;
                                                    final int monsReleasedFinal = monsReleasedTotal;

                                                    // The escrow clause is appended only when at least
                                                    // one player was refunded, and the message reports
                                                    // the player and Pokémon counts captured above.
                                                    ctx.getSource().sendSuccess(() ->
                                                                    ColorTranslator.withPrefix("&#FF512F:#DD2476\u2714 Cancelled quest \u00a7f'" +
                                                                            (quest.name == null ? "Unnamed" : quest.name) +
                                                                            "' \u00a77(ID: " + questIdArg + ")" +
                                                                            (refundedPlayersFinal > 0 ?
                                                                                    " and released escrow for " + refundedPlayersFinal +
                                                                                            " player(s) (" + monsReleasedFinal + " Pok\u00e9mon)." : "")),
                                                            true);

                                                    // Returns 1 on success whatever the number of
                                                    // players refunded, unlike refund and purgeExpired,
                                                    // which return counts.
                                                    return 1;
                                                })
                                        )
                                )

                                .then(Commands.literal("questProgress")
                                        .then(Commands.argument("questId", StringArgumentType.word())
                                                .executes(ctx -> {
                                                    // The id is trimmed before parsing, and the trimmed
                                                    // text is what the error messages echo.
                                                    String questIdArg = StringArgumentType.getString(ctx, "questId").trim();
                                                    UUID questUUID;
                                                    try {
                                                        questUUID = UUID.fromString(questIdArg);
                                                    } catch (IllegalArgumentException e) {
                                                        ctx.getSource().sendFailure(ColorTranslator.withPrefix(
                                                                "&#ff416c:#ff4b2b\u2716 Invalid quest ID format: " + questIdArg));
                                                        return 0;
                                                    }

                                                    QuestRepository repo = TrainerQuests.getAdminRepo();
                                                    if (repo == null) {
                                                        ctx.getSource().sendFailure(ColorTranslator.withPrefix(
                                                                "&#ff416c:#ff4b2b\u2716 Quest repository unavailable"));
                                                        return 0;
                                                    }

                                                    Optional<Quest> questOpt = repo.get(questUUID);
                                                    if (questOpt.isEmpty()) {
                                                        ctx.getSource().sendFailure(ColorTranslator.withPrefix(
                                                                "&#ff416c:#ff4b2b\u2716 No quest found with ID " + questIdArg));
                                                        return 0;
                                                    }

                                                    Quest quest = questOpt.get();

                                                    // Get all players with progress/escrow
                                                    Set<UUID> players = new HashSet<>();
                                                    // Builds the union of players known to the escrow,
                                                    // battle-progress and submission stores. The HashSet
                                                    // lists a player who appears in several stores only
                                                    // once.
                                                    players.addAll(EscrowStore.listPlayersForQuest(quest.id));
                                                    players.addAll(PlayerQuestProgressStore.getPlayersForQuest(quest.id));
                                                    players.addAll(PlayerSubmissionStore.get().getPlayers(quest.id));

                                                    // With no player in any store, the command fails
                                                    // rather than printing an empty report.
                                                    if (players.isEmpty()) {
                                                        ctx.getSource().sendFailure(ColorTranslator.withPrefix(
                                                                "&#ff416c:#ff4b2b\u2716 No progress has been made on this quest yet."));
                                                        return 0;
                                                    }

                                                    // Print header
                                                    ctx.getSource().sendSuccess(() ->
                                                            ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3=== Quest Progress ==="), false);
                                                    ctx.getSource().sendSuccess(() ->
                                                            ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3 Quest: " + safeName(quest.name)), false);
                                                    ctx.getSource().sendSuccess(() ->
                                                            ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3 ID: " + quest.id), false);
                                                    // The quest type enum is shown lowercased.
                                                    ctx.getSource().sendSuccess(() ->
                                                            ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3 Type: " + quest.type.name().toLowerCase()), false);
                                                    // fmtTs turns a non-positive expiry into "never", so
                                                    // quests without an expiry still print a value here.
                                                    ctx.getSource().sendSuccess(() ->
                                                            ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3 Expires: &#F70000:#8A0101" + fmtTs(quest.expiresAtEpochMs)), false);

                                                    // Print each player's progress
                                                    for (UUID playerId : players) {
                                                        // resolveName uses the server's profile cache, so
                                                        // players who are offline but cached show their
                                                        // name. Unknown ids fall back to the full UUID
                                                        // string.
                                                        String playerName = resolveName(playerId);

                                                        // Each of these reads goes to a different store, so
                                                        // one player's line can show attempts without
                                                        // completions or escrow without battle progress.
                                                        int attempts = PlayerQuestProgressStore.getAttempts(playerId, quest.id);
                                                        int completions = PlayerSubmissionStore.get().getPlayerCount(quest.id, playerId);
                                                        String battleProgress = battleProgress(quest, playerId);
                                                        Set<UUID> escrowed = EscrowStore.listMonsForQuest(quest.id, playerId);

                                                        ctx.getSource().sendSuccess(() ->
                                                                ColorTranslator.translateToComponent("&#FFD700:b " + playerName + " (" + playerId + ")"), false);

                                                        ctx.getSource().sendSuccess(() ->
                                                                ColorTranslator.translateToComponent(" &#FDBB2D:#22C1C3Attempts: " + attempts), false);

                                                        ctx.getSource().sendSuccess(() ->
                                                                ColorTranslator.translateToComponent(" &#FDBB2D:#22C1C3Completions: &#57C785:#57C785" + completions), false);

                                                        ctx.getSource().sendSuccess(() ->
                                                                ColorTranslator.translateToComponent(" &#FDBB2D:#22C1C3Battle Progress: &#94BBE9:#FD1D1D" + battleProgress), false);

                                                        ctx.getSource().sendSuccess(() ->
                                                                ColorTranslator.translateToComponent(" &#FDBB2D:#22C1C3Escrowed Pok\u00e9mon: &#DD5E89:#F7BB97" + escrowed.size()), false);

                                                        // Each escrowed Pokémon id is listed on its own
                                                        // indented line under the player's count.
                                                        if(!escrowed.isEmpty()) {
                                                            for(UUID monId : escrowed) {
                                                                ctx.getSource().sendSuccess(() ->
                                                                        ColorTranslator.translateToComponent("   &#AAAAAA- &#FFFFFF" + monId), false);
                                                            }
                                                        }
                                                    }

                                                    // Returns the number of distinct players reported.
                                                    // HashSet iteration order is not defined, so the
                                                    // order of player blocks can differ between runs.
                                                    return players.size();
                                                })
                                                .then(Commands.argument("player", GameProfileArgument.gameProfile())
                                                        .executes(ctx -> {
                                                            // This executor runs when a player argument follows
                                                            // the quest id. It repeats the id, repository and
                                                            // quest checks because Brigadier runs only this
                                                            // lambda for that input.
                                                            String questIdArg = StringArgumentType.getString(ctx, "questId").trim();
                                                            UUID questUUID;
                                                            try {
                                                                questUUID = UUID.fromString(questIdArg);
                                                            } catch (IllegalArgumentException e) {
                                                                ctx.getSource().sendFailure(ColorTranslator.withPrefix(
                                                                        "&#ff416c:#ff4b2b\u2716 Invalid quest ID format: " + questIdArg));
                                                                return 0;
                                                            }

                                                            QuestRepository repo = TrainerQuests.getAdminRepo();
                                                            if (repo == null) {
                                                                ctx.getSource().sendFailure(ColorTranslator.withPrefix(
                                                                        "&#ff416c:#ff4b2b\u2716 Quest repository unavailable"));
                                                                return 0;
                                                            }

                                                            Optional<Quest> questOpt = repo.get(questUUID);
                                                            if (questOpt.isEmpty()) {
                                                                ctx.getSource().sendFailure(ColorTranslator.withPrefix(
                                                                        "&#ff416c:#ff4b2b\u2716 No quest found with ID " + questIdArg));
                                                                return 0;
                                                            }

                                                            Quest quest = questOpt.get();
                                                            // Named players are reported even if none of the
                                                            // stores has data for them. Each gets a full block
                                                            // built from whatever the store getters return.
                                                            Collection<GameProfile> profiles = GameProfileArgument.getGameProfiles(ctx, "player");
                                                            int shown = 0;

                                                            for (GameProfile profile : profiles) {
                                                                UUID playerId = profile.getId();
                                                                // The name comes from the resolved profile rather
                                                                // than resolveName, so it is the name as typed or
                                                                // selected.
                                                                String playerName = profile.getName();

                                                                int attempts = PlayerQuestProgressStore.getAttempts(playerId, quest.id);
                                                                int completions = PlayerSubmissionStore.get().getPlayerCount(quest.id, playerId);
                                                                String battleProgress = battleProgress(quest, playerId);
                                                                Set<UUID> escrowed = EscrowStore.listMonsForQuest(quest.id, playerId);

                                                                // The header and quest lines are repeated inside the
                                                                // loop, so each named player's report stands alone
                                                                // when several profiles are given.
                                                                ctx.getSource().sendSuccess(() ->
                                                                        ColorTranslator.translateToComponent("&#FDBB2D:#22C1C3:b=== Quest Progress ==="), false);
                                                                ctx.getSource().sendSuccess(() ->
                                                                        ColorTranslator.translateToComponent(" &#FDBB2D:#22C1C3:bQuest: " + quest.name), false);
                                                                ctx.getSource().sendSuccess(() ->
                                                                        ColorTranslator.translateToComponent(" &#FDBB2D:#22C1C3ID: &#FCF4DF:#EFB7EA" + quest.id), false);
                                                                ctx.getSource().sendSuccess(() ->
                                                                        ColorTranslator.translateToComponent(" &#FDBB2D:#22C1C3Player: &#E91FA8:#B9DFEE" + playerName), false);
                                                                ctx.getSource().sendSuccess(() ->
                                                                        ColorTranslator.translateToComponent(" &#FDBB2D:#22C1C3Attempts: " + attempts), false);
                                                                ctx.getSource().sendSuccess(() ->
                                                                        ColorTranslator.translateToComponent(" &#FDBB2D:#22C1C3Completions: &#57C785:#57C785" + completions), false);
                                                                ctx.getSource().sendSuccess(() ->
                                                                        ColorTranslator.translateToComponent(" &#FDBB2D:#22C1C3Battle Progress: &#94BBE9:#FD1D1D" + battleProgress), false);
                                                                ctx.getSource().sendSuccess(() ->
                                                                        ColorTranslator.translateToComponent(" &#FDBB2D:#22C1C3Escrowed Pok\u00e9mon: &#DD5E89:#F7BB97" + escrowed.size()), false);

                                                                if(!escrowed.isEmpty()) {
                                                                    for(UUID monId : escrowed) {
                                                                        ctx.getSource().sendSuccess(() ->
                                                                                ColorTranslator.translateToComponent("   &#AAAAAA- &#FFFFFF" + monId), false);
                                                                    }
                                                                }
                                                                shown++;
                                                            }
                                                            // Returns the number of profiles reported, which
                                                            // equals the size of the resolved collection.
                                                            return shown;
                                                        })
                                                )
                                        )
                                )

                                .then(Commands.literal("purgeExpired")
                                        .executes(ctx -> {
                                            // Deletes every expired quest. For each one it refunds
                                            // escrowed Pokémon and any held currency, then saves
                                            // once at the end.
                                            QuestRepository repo = TrainerQuests.getAdminRepo();
                                            if (repo == null) {
                                                ctx.getSource().sendFailure(ColorTranslator.withPrefix("&#ff416c:#ff4b2b\u2716 Quest repository unavailable"));
                                                return 0;
                                            }
                                            List<Quest> allQuests = repo.list(q -> true, Integer.MAX_VALUE, 0);
                                            // The current time is read once, so every quest in
                                            // this run is judged against the same instant.
                                            long now = System.currentTimeMillis();
                                            // The counters are Atomic holders because the final
                                            // Supplier lambda must capture effectively-final
                                            // variables while the loop keeps updating them.
                                            AtomicInteger purged = new AtomicInteger(0);
                                            AtomicInteger refundedPlayers = new AtomicInteger(0);
                                            AtomicInteger refundedMons = new AtomicInteger(0);
                                            AtomicLong refundedCurrency = new AtomicLong(0L);
                                            for (Quest quest : allQuests) {
                                                // A quest counts as expired once expiresAtEpochMs is
                                                // not after now. Null entries and quests that never
                                                // expire (zero or less) are skipped.
                                                if (quest == null || quest.expiresAtEpochMs <= 0 || quest.expiresAtEpochMs > now) continue;
                                                UUID questId = quest.id;
                                                // Each entry maps a player to the Pokémon held for
                                                // this quest. Every entry counts as one refunded
                                                // player and adds its list size to the Pokémon
                                                // total.
                                                Map<UUID, List<UUID>> escrowed = EscrowStore.getAllForQuest(questId);
                                                for (Map.Entry<UUID, List<UUID>> entry : escrowed.entrySet()) {
                                                    UUID playerId = entry.getKey();
                                                    List<UUID> mons = entry.getValue();
                                                    refundedMons.addAndGet(mons.size());
                                                    // Currency is refunded only when the quest has an
                                                    // escrow record with a positive currencyHeld. Each
                                                    // player entry is credited the whole currencyHeld
                                                    // and the total grows by that amount. With
                                                    // currencyHeld 200 and three entries,
                                                    // refundedCurrency grows by 600.
                                                    if (quest.escrow != null && quest.escrow.currencyHeld > 0) {
                                                        long amt = quest.escrow.currencyHeld;
                                                        refundedCurrency.addAndGet(amt);
                                                        EconomyCompat.depositOffline(playerId, amt);
                                                    }
                                                    refundedPlayers.incrementAndGet();
                                                }
                                                // All escrow for the quest is cleared in one call
                                                // after its entries are counted, then the quest is
                                                // deleted.
                                                EscrowStore.clearQuest(questId);
                                                repo.delete(questId);
                                                purged.incrementAndGet();
                                            }
                                            // The repository flush and the escrow save run once
                                            // after the whole loop, not per quest.
                                            repo.flush();
                                            EscrowStore.saveAll();
                                            ctx.getSource().sendSuccess(() ->
                                                            ColorTranslator.translateToComponent("&#56ab2f:#a8e063\u2714 Purged " + purged.get() +
                                                                    " expired quests  \u2014 Refunded " + refundedPlayers.get() + " players, " +
                                                                    refundedMons.get() + " mons, " + refundedCurrency.get() + " currency"),
                                                    true);
                                            // Returns the number of quests purged. It is 0 when
                                            // none had expired, although the summary line is still
                                            // sent.
                                            return purged.get();
                                        })
                                )

                                // /tq admin reload command
                                .then(Commands.literal("reload")
                                        .executes(ctx -> {
                                            try {
                                                // Success is reported only if RankManager.reload
                                                // returns normally. Any exception it throws goes to
                                                // the failure branch below.
                                                RankManager.reload();
                                                ctx.getSource().sendSuccess(() ->
                                                                ColorTranslator.withPrefix("&#56ab2f:#a8e063\u2713 Reloaded ranks.yml and player rank data"),
                                                        true);
                                                return 1;
                                            } catch (Exception e) {
                                                // The chat failure shows only the exception message,
                                                // while the log entry below also records the stack
                                                // trace.
                                                ctx.getSource().sendFailure(ColorTranslator.withPrefix(
                                                        "&#ff416c:#ff4b2b\u2716 Failed to reload ranks: " + e.getMessage()));
                                                TrainerQuests.getLogger().error("Failed to reload ranks", e);
                                                return 0;
                                            }
                                        })
                                )
                        )
        );
    }

    /**
     * Player sources are checked through PermissionAPI, so a permission handler can grant the node
     * without op status. Console and command-block sources, for which getPlayerOrException throws,
     * need permission level 4.
     */
    private static boolean hasPermission(CommandSourceStack src) {
        try {
            ServerPlayer player = src.getPlayerOrException();
            try {
                // With no handler overriding the node, this returns the node's default resolver
                // result, which is the same level-4 check.
                return PermissionAPI.getPermission(player, TQ_ADMIN);
            } catch (UnregisteredPermissionException e) {
                // Permission not registered yet, fall back to op level
                return src.hasPermission(4);
            }
        } catch (CommandSyntaxException e) {
            // Not a player, fall back to op level
            return src.hasPermission(4);
        }
    }

    /**
     * Removes color and format codes so names can be compared as plain text. A null input gives an
     * empty string rather than an exception.
     */
    private static String stripColors(String input) {
        if (input == null) return "";

        // Removes a section sign or ampersand followed by one code character (0-9, A-F, K-O, R or
        // X), ignoring case. "&aFire" becomes "Fire", while "&#" is left for the next step because
        // # is not in the class.
        String noLegacy = input.replaceAll("(?i)(\u00a7[0-9A-FK-ORX]|&[0-9A-FK-ORX])", "");
        // Removes "&#" with six hex digits, any further ":#" plus six hex digits, and an optional
        // ":b" or ":i". "&#ff0000:#00ff00:bFire" becomes "Fire". The result is trimmed so leading
        // spaces left by removed codes do not affect matching.
        String noGradient = noLegacy.replaceAll("(?i)&#[0-9A-F]{6}(?::#[0-9A-F]{6})*(:[bi])?", "");

        return noGradient.trim();
    }

    /** "progress/needed"; a defeat-player quest keeps its own counter and target (playerWinCount). */
    private static String battleProgress(Quest quest, UUID playerId) {
        if (quest.battle != null && quest.battle.kind == BattleRequirement.Kind.DEFEAT_PLAYER)
            return PlayerQuestProgressStore.getPlayerBattleProgress(playerId, quest.id) + "/" + quest.battle.playerWinCount;
        // When the quest has no battle requirement, only the counter is shown, with no target: a
        // counter of 0 gives "0" rather than "0/…".
        return PlayerQuestProgressStore.getBattleProgress(playerId, quest.id) + (quest.battle != null ? "/" + quest.battle.count : "");
    }

    private static String safeName(String s) {
        // Null, empty and whitespace-only names all become "<unnamed>", so "   " prints as
        // "<unnamed>".
        return (s == null || s.isBlank()) ? "<unnamed>" : s;
    }

    private static String fmtTs(long epochMs) {
        // Zero and negative timestamps mean the quest does not expire and are shown as "never"
        // instead of being formatted.
        if (epochMs <= 0) return "never";
        Instant inst = Instant.ofEpochMilli(epochMs);
        // Converts the timestamp to the server's default time zone, so the printed time depends on
        // where the server runs. The pattern gives year-month-day and 24-hour time to the minute.
        ZonedDateTime zdt = ZonedDateTime.ofInstant(inst, ZoneId.systemDefault());
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").format(zdt);
    }

    /**
     * Looks the player up only among those online; the server lookup is skipped when there is no
     * running server. Both return paths use Optional.of, so the result is never empty.
     */
    public static Optional<String> lookupName(UUID uuid) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player != null) {
                return Optional.of(player.getGameProfile().getName());
            }
        }
        // The fallback is the first eight characters of the UUID string, which is its first
        // hyphen-separated group.
        return Optional.of(uuid.toString().substring(0, 8));
    }

    /**
     * Unlike lookupName, this consults the server's profile cache, so players who are offline but
     * cached still resolve to a name.
     */
    private static String resolveName(UUID playerId) {
        MinecraftServer server = TrainerQuests.getServer();
        if (server != null) {
            Optional<GameProfile> profile = server.getProfileCache().get(playerId);
            if (profile.isPresent()) {
                return profile.get().getName();
            }
        }
        // The fallback is the full UUID string, not the eight-character prefix lookupName uses.
        return playerId.toString();
    }
}
