/*
 * Stores quests in one SQLite table, where each row keeps the whole quest as JSON in full_json
 * beside flattened columns (status, species, levels, expiry and others), several of which the
 * schema indexes. The constructor creates the file, its parent folders and the schema, so that
 * save, get, list, delete and size can assume the table exists. Every operation opens its own JDBC
 * connection from the absolute path, runs one statement and closes it. Reads decode only
 * full_json, so this class writes the flattened columns but never reads them. SQL errors surface
 * as RuntimeException carrying the database path.
 */
package me.spin.trainerquests.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import me.spin.trainerquests.model.Quest;

import net.minecraft.nbt.CompoundTag;

/**
 * SQLite-backed implementation.
 */
public final class SqliteQuestRepository implements QuestRepository {

    private final Path dbPath;
    /**
     * Used both to write and to read full_json. CompoundTag values inside a quest go through the
     * NbtAdapter nested in JsonQuestRepository, and HTML escaping is off so characters such as '<'
     * and '=' are stored as they are.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(CompoundTag.class, new JsonQuestRepository.NbtAdapter())
            .disableHtmlEscaping().create();

    private static final String TABLE = "quests";

    /**
     * Order matters: ensureDb must create the directory and file before ensureSchema connects.
     * pathStr is taken as given; a relative path is resolved against the working directory when
     * jdbcUrl builds the URL.
     */
    public SqliteQuestRepository(String pathStr) {
        this.dbPath = Paths.get(pathStr);
        ensureDb();
        ensureSchema();
    }

    private String jdbcUrl() {
        // For a relative path such as "data/quests.db", this yields "jdbc:sqlite:" followed by the
        // absolute form of that path.
        return "jdbc:sqlite:" + dbPath.toAbsolutePath();
    }

    private void ensureDb() {
        try {
            Path parent = dbPath.getParent();
            // getParent is null for a bare file name, and then no directories are made.
            if (parent != null) Files.createDirectories(parent);
            // Leaves an empty file when none exists, which SQLite opens as an empty database.
            if (!Files.exists(dbPath)) Files.createFile(dbPath);
        } catch (Exception e) {
            throw new RuntimeException("[Trainerquests] Failed to prepare SQLite file: " + dbPath, e);
        }
    }

    private void ensureSchema() {
        final String ddl = """
            CREATE TABLE IF NOT EXISTS %s (
              id TEXT PRIMARY KEY,
              poster_uuid TEXT,
              type TEXT,
              status TEXT,
              created_at_ms INTEGER,
              expires_at_ms INTEGER,
              species TEXT,
              palette TEXT,
              form TEXT,
              count INTEGER,
              level_min INTEGER,
              level_max INTEGER,
              natures_csv TEXT,
              genders_csv TEXT,
              reward_currency INTEGER,
              full_json TEXT NOT NULL
            );
            CREATE INDEX IF NOT EXISTS idx_quests_status ON quests(status);
            CREATE INDEX IF NOT EXISTS idx_quests_species ON quests(species);
            CREATE INDEX IF NOT EXISTS idx_quests_palette ON quests(palette);
            CREATE INDEX IF NOT EXISTS idx_quests_form ON quests(form);
            CREATE INDEX IF NOT EXISTS idx_quests_expires ON quests(expires_at_ms);
        """.formatted(TABLE);

        // The DDL is split on ';' and each piece runs as its own prepared statement, because a
        // prepared statement takes one SQL statement. This relies on no ';' appearing inside a
        // statement. Empty pieces, such as the blank tail after the last ';', are skipped. IF NOT
        // EXISTS lets this run against an existing file on every construction without error.
        try (Connection c = DriverManager.getConnection(jdbcUrl())) {
            for (String stmt : ddl.split(";")) {
                String s = stmt.trim();
                if (s.isEmpty()) continue;
                try (PreparedStatement ps = c.prepareStatement(s)) {
                    ps.execute();
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException("[Trainerquests] Failed to create schema in " + dbPath, e);
        }
    }

    @Override
    public void save(Quest quest) {
        Objects.requireNonNull(quest, "quest");
        if (quest.id == null) throw new IllegalArgumentException("Quest.id is null");

        // Flatten sample fields for indexing/filtering.
        String species = null, palette = null, form = null;
        Integer count = null, levelMin = null, levelMax = null;
        String naturesCsv = null, gendersCsv = null;

        // Without constraints, every flattened column stays NULL.
        if (quest.constraints != null) {
            species = quest.constraints.species;
            palette = quest.constraints.palette;
            form    = quest.constraints.form;
            count   = quest.constraints.count;
            levelMin = quest.constraints.levelMin;
            levelMax = quest.constraints.levelMax;

            // Natures are stored only when a specific list applies. If anyNature is set or the
            // list is null or empty, the column is NULL; otherwise a list such as ["bold","calm"]
            // becomes "bold,calm". Genders follow the same rule below.
            if (!quest.constraints.anyNature && quest.constraints.nature != null && !quest.constraints.nature.isEmpty()) {
                naturesCsv = String.join(",", quest.constraints.nature);
            }
            if (!quest.constraints.anyGender && quest.constraints.gender != null && !quest.constraints.gender.isEmpty()) {
                gendersCsv = String.join(",", quest.constraints.gender);
            }
        }
        // A quest without rewards stores 0, not NULL.
        long rewardCurrency = (quest.rewards != null) ? quest.rewards.currency : 0L;

        // An upsert: a new id inserts a row, and an existing id overwrites every column from the
        // excluded row. Saving a changed quest therefore replaces its whole row, full_json
        // included.
        String sql = """
            INSERT INTO quests (
              id, poster_uuid, type, status, created_at_ms, expires_at_ms,
              species, palette, form, count, level_min, level_max, natures_csv, genders_csv,
              reward_currency, full_json
            ) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
            ON CONFLICT(id) DO UPDATE SET
              poster_uuid=excluded.poster_uuid,
              type=excluded.type,
              status=excluded.status,
              created_at_ms=excluded.created_at_ms,
              expires_at_ms=excluded.expires_at_ms,
              species=excluded.species,
              palette=excluded.palette,
              form=excluded.form,
              count=excluded.count,
              level_min=excluded.level_min,
              level_max=excluded.level_max,
              natures_csv=excluded.natures_csv,
              genders_csv=excluded.genders_csv,
              reward_currency=excluded.reward_currency,
              full_json=excluded.full_json
            """.formatted(TABLE);

        try (Connection c = DriverManager.getConnection(jdbcUrl());
             PreparedStatement ps = c.prepareStatement(sql)) {

            // Parameters are bound in column order through the running index, 16 in all. A new
            // column needs a matching '?' and a bind here at the same position.
            int i = 1;
            ps.setString(i++, quest.id.toString());
            ps.setString(i++, quest.posterUuid == null ? null : quest.posterUuid.toString());
            ps.setString(i++, quest.type == null ? null : quest.type.name());
            ps.setString(i++, quest.status == null ? null : quest.status.name());
            ps.setLong(i++, quest.createdAtEpochMs);
            ps.setLong(i++, quest.expiresAtEpochMs);

            ps.setString(i++, species);
            ps.setString(i++, palette);
            ps.setString(i++, form);

            // Nullable Integers are bound with setNull so that a missing value is stored as SQL
            // NULL rather than 0.
            if (count == null) ps.setNull(i++, Types.INTEGER); else ps.setInt(i++, count);
            if (levelMin == null) ps.setNull(i++, Types.INTEGER); else ps.setInt(i++, levelMin);
            if (levelMax == null) ps.setNull(i++, Types.INTEGER); else ps.setInt(i++, levelMax);

            ps.setString(i++, naturesCsv);
            ps.setString(i++, gendersCsv);
            ps.setLong(i++, rewardCurrency);

            // i is 16 here, the last placeholder. This JSON is the only column that get and list
            // read back.
            ps.setString(i, gson.toJson(quest)); // raw FULL JSON copy

            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("[Trainerquests] save() failed for " + dbPath + " id=" + quest.id, e);
        }
    }

    @Override
    public Optional<Quest> get(UUID id) {
        final String sql = "SELECT full_json FROM quests WHERE id = ?";
        try (Connection c = DriverManager.getConnection(jdbcUrl());
             PreparedStatement ps = c.prepareStatement(sql)) {
            // id must be non-null because toString is called on it. Rows are matched on that
            // string form, which is the same form save writes.
            ps.setString(1, id.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    String json = rs.getString(1);
                    // ofNullable covers Gson returning null, as it does for the JSON text "null".
                    Quest q = gson.fromJson(json, Quest.class);
                    return Optional.ofNullable(q);
                }
                return Optional.empty();
            }
        } catch (SQLException e) {
            throw new RuntimeException("[Trainerquests] get() failed for " + dbPath + " id=" + id, e);
        }
    }

    @Override
    public List<Quest> list(Predicate<Quest> filter, int limit, int offset) {
        // Pull everything and filter in Java.
        final String sql = "SELECT full_json FROM quests";
        // All rows are decoded into memory first, and the filter, offset and limit then apply in
        // Java. The query has no ORDER BY, so the rows come in whatever order SQLite returns them.
        List<Quest> all = new ArrayList<>();
        try (Connection c = DriverManager.getConnection(jdbcUrl());
             PreparedStatement ps = c.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String json = rs.getString(1);
                Quest q = gson.fromJson(json, Quest.class);
                // Rows that decode to null are dropped.
                if (q != null) all.add(q);
            }
        } catch (SQLException e) {
            throw new RuntimeException("[Trainerquests] list() failed for " + dbPath, e);
        }

        // A null filter keeps every quest. An offset below 0 counts as 0 and a limit below 1
        // counts as 1, so limit 0 with offset -5 returns the first matching quest, if there is
        // one.
        return all.stream()
                .filter(filter != null ? filter : (q) -> true)
                .skip(Math.max(0, offset))
                .limit(Math.max(1, limit))
                .collect(Collectors.toList());
    }

    @Override
    public void delete(UUID id) {
        final String sql = "DELETE FROM quests WHERE id = ?";
        try (Connection c = DriverManager.getConnection(jdbcUrl());
             PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, id.toString());
            // Deleting an id that is not present changes no rows and raises no error.
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new RuntimeException("[Trainerquests] delete() failed for " + dbPath + " id=" + id, e);
        }
    }

    @Override
    public int size() {
        final String sql = "SELECT COUNT(*) FROM quests";
        try (Connection c = DriverManager.getConnection(jdbcUrl());
             PreparedStatement ps = c.prepareStatement(sql);
             ResultSet rs = ps.executeQuery()) {
            // COUNT(*) returns one row even for an empty table, giving 0; the fallback covers a
            // missing row.
            return rs.next() ? rs.getInt(1) : 0;
        } catch (SQLException e) {
            throw new RuntimeException("[Trainerquests] size() failed for " + dbPath, e);
        }
    }

    @Override
    public void flush() {
        // no-op for SQLite
    }
}
