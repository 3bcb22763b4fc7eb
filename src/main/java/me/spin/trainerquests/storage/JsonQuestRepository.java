package me.spin.trainerquests.storage;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import me.spin.trainerquests.TrainerQuests;
import me.spin.trainerquests.model.Quest;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.TagParser;

/** Single-file JSON repository for quests */
public final class JsonQuestRepository implements QuestRepository {

    /**
     * All quests live in one JSON object keyed by UUID string. Every change rewrites the whole
     * file while holding the write lock.
     */
    private final Path path;
    private final Gson gson;
    /**
     * Insertion order is kept, so list paging follows file order.
     */
    private final Map<UUID, Quest> mem = new LinkedHashMap<>();
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    /** Set while the file could not be read; saveAllUnsafe then leaves the file as it is. */
    private boolean unreadable;

    private static final Type MAP_TYPE = new TypeToken<Map<String, Quest>>() {}.getType();

    public JsonQuestRepository(String filePath) {
        this.path = Paths.get(filePath);
        this.gson = new GsonBuilder()
                .registerTypeHierarchyAdapter(CompoundTag.class, new NbtAdapter())
                .setPrettyPrinting()
                .create();
        // When the file is missing, this writes it with an empty object.
        load(); // ensure file exists & warm cache
    }

    private void load() {
        lock.writeLock().lock();
        try {
            Files.createDirectories(path.getParent());
            if (Files.exists(path)) {
                try (Reader r = Files.newBufferedReader(path)) {
                    Map<String, Quest> disk = gson.fromJson(r, MAP_TYPE);
                    if (disk != null) {
                        mem.clear();
                        // Each key must parse as a UUID. A bad key throws after the clear, leaving
                        // only the quests read before it.
                        disk.forEach((k, v) -> mem.put(UUID.fromString(k), v));
                    }
                }
            } else {
                saveAllUnsafe();
            }
        } catch (Exception e) {
            unreadable = true;
            TrainerQuests.getLogger().error("[Trainerquests] Failed loading quests.json", e);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * The caller must hold the write lock. Failures are only logged. Nothing is written while the
     * file could not be read, so memory that may be empty or partial never replaces it.
     */
    private void saveAllUnsafe() {
        if (unreadable) return;
        try {
            Files.createDirectories(path.getParent());
            Map<String, Quest> out = new LinkedHashMap<>();
            mem.forEach((k, v) -> out.put(k.toString(), v));
            try (Writer w = Files.newBufferedWriter(path, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                gson.toJson(out, MAP_TYPE, w);
            }
            TrainerQuests.getLogger().info("[Trainerquests] Saved {} quests -> {}", out.size(), path);
        } catch (Exception e) {
            TrainerQuests.getLogger().error("[Trainerquests] Failed saving quests.json", e);
        }
    }

    private void saveAll() {
        lock.writeLock().lock();
        try { saveAllUnsafe(); } finally { lock.writeLock().unlock(); }
    }

    @Override
    public void save(Quest quest) {
        lock.writeLock().lock();
        try {
            // reload first so external edits to the file are preserved
            reloadFromDisk();
            mem.put(quest.id, quest);
            saveAllUnsafe();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * The caller holds the write lock. If reading fails, memory stays as the failed read left it
     * and the file is marked unreadable, so the following save leaves it as it is.
     */
    private void reloadFromDisk() {
        unreadable = false;
        if (Files.exists(path)) {
            try (Reader r =  Files.newBufferedReader(path)) {
                Map<String, Quest> disk = gson.fromJson(r, MAP_TYPE);
                if (disk != null) {
                    mem.clear();
                    disk.forEach((k, v) -> mem.put(UUID.fromString(k), v));
                }
            } catch (Exception e) {
                unreadable = true;
                TrainerQuests.getLogger().warn("[Trainerquests] Could not reload quests.json before saving.", e);
            }
        }
    }

    @Override
    public Optional<Quest> get(UUID id) {
        lock.readLock().lock();
        try {
            return Optional.ofNullable(mem.get(id));
        } finally { lock.readLock().unlock(); }
    }

    @Override
    public List<Quest> list(Predicate<Quest> filter, int limit, int offset) {
        lock.readLock().lock();
        try {
            Stream<Quest> s = mem.values().stream();
            if (filter != null) s = s.filter(filter);
            if (offset > 0) s = s.skip(offset);
            if (limit <= 0) limit = mem.size();
            return s.limit(limit).collect(Collectors.toList());
        } finally { lock.readLock().unlock(); }
    }

    @Override
    public void delete(UUID id) {
        lock.writeLock().lock();
        try {
            // Removing an absent id still rewrites the file.
            reloadFromDisk();
            mem.remove(id);
            saveAllUnsafe();
        } finally { lock.writeLock().unlock(); }
    }

    @Override
    public int size() {
        lock.readLock().lock();
        try {
            return mem.size();
        } finally { lock.readLock().unlock(); }
    }

    /**
     * Writes memory without reloading, so edits made on disk since the last read are overwritten
     * (nothing is written while the file could not be read).
     */
    @Override public void flush() { saveAll(); }

    // ---- Gson adapter for CompoundTag (Base64 of uncompressed NBT) ----
    static final class NbtAdapter extends TypeAdapter<CompoundTag> {
        @Override
        public void write(JsonWriter out, CompoundTag value) throws IOException {
            if (value == null) {
                out.nullValue();
                return;
            }

            // Write raw NBT bytes
            try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
                 DataOutputStream dos = new DataOutputStream(baos)) {
                NbtIo.write(value, dos); // uncompressed
                String b64 = Base64.getEncoder().encodeToString(baos.toByteArray());
                out.value(b64); // store as Base64 string
            }
        }

        @Override
        public CompoundTag read(JsonReader in) throws IOException {
            if (in.peek() == JsonToken.NULL) {
                in.nextNull();
                // A JSON null becomes an empty tag, so a null tag does not come back as null.
                return new CompoundTag();
            }

            // If the JSON is a Base64 NBT string
            if (in.peek() == JsonToken.STRING) {
                String b64 = in.nextString();
                try (ByteArrayInputStream bais = new ByteArrayInputStream(Base64.getDecoder().decode(b64));
                     DataInputStream dis = new DataInputStream(bais)) {
                    // Compressed or corrupt bytes fail here and give an empty tag.
                    return NbtIo.read(dis); // must be written the same way (uncompressed)
                } catch (Exception e) {
                    TrainerQuests.getLogger().error("[Trainerquests] Failed to parse Base64 NBT", e);
                    return new CompoundTag();
                }
            }

            // Legacy fallback: parse a nested JSON object as SNBT
            if (in.peek() == JsonToken.BEGIN_OBJECT) {
                // Consumes the whole object, so the reader ends up after it.
                JsonElement elem = JsonParser.parseReader(in); // grab the nested object
                try {
                    return TagParser.parseTag(elem.toString());
                } catch (Exception e) {
                    TrainerQuests.getLogger().error("[Trainerquests] Failed to parse legacy SNBT {}", elem, e);
                    return new CompoundTag();
                }
            }

            // Any other token (number, array, boolean) is consumed so the reader stays aligned,
            // and it gives an empty tag.
            in.skipValue();
            return new CompoundTag();
        }
    }

}
