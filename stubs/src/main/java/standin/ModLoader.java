// The stand-in loader, FML's part (the real loader can't be had here): finds each mod declared in a
// META-INF/neoforge.mods.toml on the classpath, constructs its @Mod class with a mod bus, registers
// its @EventBusSubscriber classes (in the order of their names) and posts FMLCommonSetupEvent.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.neoforge.common.NeoForge;

final class ModLoader {
    static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static boolean loaded;

    private ModLoader() {
    }

    /** Loads every mod once per JVM: mod classes and buses are process-wide, as in a game. */
    static synchronized void loadMods() {
        if (loaded) {
            return;
        }
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = ModLoader.class.getClassLoader();
        }
        int mods = 0;
        try {
            for (URL toml : Collections.list(cl.getResources(MODS_TOML))) {
                List<String> classes = null;
                for (String modId : modIds(toml)) {
                    if (classes == null) {
                        classes = classNames(toml);
                    }
                    loadMod(modId, classes, cl);
                    mods++;
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Cannot read the mods on the classpath", e);
        }
        if (mods == 0) {
            throw new IllegalStateException("No " + MODS_TOML + " declaring a mod on the classpath");
        }
        loaded = true;
    }

    private static void loadMod(String modId, List<String> classNames, ClassLoader cl) {
        Class<?> modClass = null;
        List<Class<?>> subscribers = new ArrayList<>();
        for (String name : classNames) { // sorted by name
            Class<?> c;
            try {
                // Each class is loaded, though not initialized, so its annotations can be read,
                // where FML reads them from the class files without loading them; a class that
                // fails to load is skipped with no message.
                c = Class.forName(name, false, cl);
            } catch (Throwable t) { // e.g. a client-only class whose types are missing
                continue;
            }
            Mod mod = c.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId)) {
                modClass = c;
            }
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub != null && (sub.modid().isEmpty() || sub.modid().equals(modId))) {
                subscribers.add(c);
            }
        }
        if (modClass == null) {
            throw new IllegalStateException("No class annotated @Mod(\"" + modId + "\") beside its " + MODS_TOML);
        }
        IEventBus modBus = BusBuilder.builder().build();
        construct(modId, modClass, modBus);
        for (Class<?> c : subscribers) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c);
        }
        // Common setup is posted as soon as this mod is constructed, before any later mod is,
        // while FML constructs every mod first.
        modBus.post(new FMLCommonSetupEvent());
    }

    private static void construct(String modId, Class<?> modClass, IEventBus modBus) {
        for (Constructor<?> ctor : modClass.getDeclaredConstructors()) {
            Class<?>[] types = ctor.getParameterTypes();
            // Only constructors whose parameters are all IEventBus qualify, with the mod bus
            // passed for each; FML also accepts ModContainer and Dist parameters.
            if (Stream.of(types).allMatch(t -> t == IEventBus.class)) {
                Object[] args = new Object[types.length];
                java.util.Arrays.fill(args, modBus);
                try {
                    ctor.setAccessible(true);
                    ctor.newInstance(args);
                    return;
                } catch (InvocationTargetException e) {
                    throw new RuntimeException("Mod " + modId + " failed to construct", e.getCause());
                } catch (ReflectiveOperationException e) {
                    throw new RuntimeException("Mod " + modId + " could not be constructed", e);
                }
            }
        }
        throw new IllegalStateException(modClass.getName() + " has no constructor taking (IEventBus) or ()");
    }

    /** The modId of every [[mods]] entry (not of the dependencies). */
    private static List<String> modIds(URL toml) throws IOException {
        List<String> ids = new ArrayList<>();
        String table = "";
        try (InputStream in = toml.openStream()) {
            // The toml is read line by line with a regex, not parsed as TOML as FML does, so a
            // modId counts only on its own line under a header written exactly [[mods]].
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                String t = line.strip();
                if (t.startsWith("[")) {
                    table = t;
                    continue;
                }
                Matcher m = MOD_ID.matcher(line);
                if (table.equals("[[mods]]") && m.find()) {
                    ids.add(m.group(1));
                }
            }
        }
        return ids;
    }

    /** Names of all classes in the classpath root (folder or jar) holding the toml, sorted. */
    private static List<String> classNames(URL toml) throws IOException {
        List<String> paths = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            URL jarUrl = ((JarURLConnection) toml.openConnection()).getJarFileURL();
            try (JarFile jar = new JarFile(toPath(jarUrl).toFile())) {
                jar.stream().forEach(e -> paths.add(e.getName()));
            }
        } else {
            Path root = toPath(toml).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(Files::isRegularFile)
                        .forEach(f -> paths.add(root.relativize(f).toString().replace('\\', '/')));
            }
        }
        List<String> names = new ArrayList<>();
        for (String p : paths) {
            if (p.endsWith(".class") && !p.endsWith("module-info.class") && !p.endsWith("package-info.class")
                    && !p.startsWith("META-INF/")) {
                names.add(p.substring(0, p.length() - ".class".length()).replace('/', '.'));
            }
        }
        Collections.sort(names);
        return names;
    }

    private static Path toPath(URL url) {
        try {
            return Path.of(url.toURI());
        } catch (java.net.URISyntaxException e) {
            throw new IllegalArgumentException("Bad classpath URL " + url, e);
        }
    }
}
