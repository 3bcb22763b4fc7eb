/*
 * Resolves the icon sprite for a species, form and palette by driving the Pixelmon API entirely
 * through reflection, so absent classes or methods lead to fallbacks instead of link errors.
 * findIcon turns its arguments into a spec string, parses it through a specification proxy,
 * creates an instance and then tries a fixed chain of getters: the form's icon, the sprite holder,
 * the species default form, then a species looked up by id. The first ResourceLocation found wins.
 * If none is found or anything is thrown, it guesses three texture paths in the pixelmon namespace
 * and checks each against the client resource manager, returning null when none exists.
 */
package me.spin.trainerquests.util;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Optional;

import me.spin.trainerquests.TrainerQuests;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/** Version-tolerant sprite resolver. */
public final class PixelmonSpriteCompat {
    private PixelmonSpriteCompat() {
    }

    /**
     * Null or blank arguments are tolerated: buildSpec turns a null species into an empty spec,
     * and a failed parse simply drops through to the path guesses. The result may be null.
     */
    public static ResourceLocation findIcon(String speciesId, String formId, String paletteId) {
        try {
            // For example, ("Pikachu", "alolan", "base") gives "Pikachu form:alolan", because the
            // base palette is left out.
            String spec = buildSpec(speciesId, formId, paletteId);
            Object proxy = createSpecProxy(spec);
            // A null proxy means neither proxy class could be used, or its wasSuccess reported
            // false.
            if (proxy == null)
                return tryPathGuesses(speciesId);

            // Chain: proxy.get().create().getForm().getIconSprite() (fallbacks handled
            // inline)
            Object specification = call(proxy, "get");
            if (specification == null)
                return tryPathGuesses(speciesId);

            Object mon = call(specification, "create");
            if (mon == null)
                return tryPathGuesses(speciesId);

            // mon.getForm() → iconSprite or icon
            Object formObj = call(mon, "getForm");
            // Each probe uses instanceof, which also rejects null, so a getter that is absent,
            // throws or returns another type just moves on to the next probe.
            if (formObj != null) {
                Object rl = call(formObj, "getIconSprite");
                if (rl instanceof ResourceLocation)
                    return (ResourceLocation) rl;
                rl = call(formObj, "getIcon");
                if (rl instanceof ResourceLocation)
                    return (ResourceLocation) rl;
            }

            // mon.getSprites() fallback → icon / partyIcon
            Object sprites = call(mon, "getSprites");
            if (sprites != null) {
                Object rl = call(sprites, "getIcon");
                if (rl instanceof ResourceLocation)
                    return (ResourceLocation) rl;
                rl = call(sprites, "getPartyIcon");
                if (rl instanceof ResourceLocation)
                    return (ResourceLocation) rl;
            }

            // species defaults fallback → iconSprite / icon
            Object species = call(mon, "getSpecies");
            if (species != null) {
                Object df = call(species, "getDefaultForm");
                if (df == null)
                    df = call(species, "getDefaultForme");
                if (df != null) {
                    Object rl = call(df, "getIconSprite");
                    if (rl instanceof ResourceLocation)
                        return (ResourceLocation) rl;
                    rl = call(df, "getIcon");
                    if (rl instanceof ResourceLocation)
                        return (ResourceLocation) rl;
                }
            }

            // Last ditch: species lookup by id → default form icon
            Object sp = speciesFromId(speciesId);
            if (sp != null) {
                Object df = call(sp, "getDefaultForm");
                if (df == null)
                    df = call(sp, "getDefaultForme");
                if (df != null) {
                    Object rl = call(df, "getIconSprite");
                    if (rl instanceof ResourceLocation)
                        return (ResourceLocation) rl;
                    rl = call(df, "getIcon");
                    if (rl instanceof ResourceLocation)
                        return (ResourceLocation) rl;
                }
            }

            return tryPathGuesses(speciesId);
        } catch (Throwable t) {
            TrainerQuests.getLogger().debug("[TQ] Sprite resolve failed: {}", t.toString());
            return tryPathGuesses(speciesId);
        }
    }

    // ---------------------------------------------------------------------------------------
    // Helpers

    private static Object createSpecProxy(String spec) {
        // Two package names are tried, each through a static create(String). If wasSuccess is
        // missing or fails, the proxy is returned unchecked; only an explicit false rejects it.
        try {
            Class<?> cls = Class.forName("com.pixelmonmod.api.pokemon.PokemonSpecificationProxy");
            Method create = cls.getMethod("create", String.class);
            Object p = create.invoke(null, spec);
            // check success if present
            try {
                Method ok = cls.getMethod("wasSuccess");
                Object res = ok.invoke(p);
                if (res instanceof Boolean && !((Boolean) res))
                    return null;
            } catch (Throwable ignored) {
            }
            return p;
        } catch (Throwable t) {
            // Alternative package
            try {
                // This path runs whenever the first block throws, including when the first class
                // exists but its create call fails.
                Class<?> cls = Class.forName("com.pixelmonmod.pixelmon.api.pokemon.PokemonSpecificationProxy");
                Method create = cls.getMethod("create", String.class);
                Object p = create.invoke(null, spec);
                try {
                    Method ok = cls.getMethod("wasSuccess");
                    Object res = ok.invoke(p);
                    if (res instanceof Boolean && !((Boolean) res))
                        return null;
                } catch (Throwable ignored) {
                }
                return p;
            } catch (Throwable t2) {
                return null;
            }
        }
    }

    /**
     * Returns the first non-null result of byName, then of, then valueOf with the key upper-cased
     * in enum style. An exception from any one of them abandons the remaining lookups and yields
     * null.
     */
    private static Object speciesFromId(String id) {
        String key = id == null ? "" : id.trim().toLowerCase(Locale.ROOT);
        if (key.isEmpty())
            return null;
        try {
            Class<?> species = Class.forName("com.pixelmonmod.pixelmon.api.pokemon.species.Species");
            // try static byName, of, valueOf
            Method byName = find(species, "byName", String.class);
            if (byName != null) {
                Object s = byName.invoke(null, key);
                if (s != null)
                    return s;
            }
            Method of = find(species, "of", String.class);
            if (of != null) {
                Object s = of.invoke(null, key);
                if (s != null)
                    return s;
            }
            Method valueOf = find(species, "valueOf", String.class);
            if (valueOf != null) {
                Object s = valueOf.invoke(null, key.toUpperCase(Locale.ROOT));
                if (s != null)
                    return s;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Returning null instead of throwing lets speciesFromId skip factory methods that don't exist.
     */
    private static Method find(Class<?> c, String name, Class<?>... p) {
        try {
            return c.getMethod(name, p);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Only public no-argument methods are found. An exception thrown inside the getter also
     * becomes null, so it can't be told apart from a genuine null result.
     */
    private static Object call(Object o, String name) {
        if (o == null)
            return null;
        try {
            return o.getClass().getMethod(name).invoke(o);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The form is dropped when it is "none" and the palette when it is "base", compared
     * case-insensitively; the kept values are trimmed.
     */
    private static String buildSpec(String species, String form, String palette) {
        StringBuilder sb = new StringBuilder();
        sb.append(species == null ? "" : species.trim());
        if (form != null && !form.isBlank() && !"none".equalsIgnoreCase(form))
            sb.append(" form:").append(form.trim());
        if (palette != null && !palette.isBlank() && !"base".equalsIgnoreCase(palette))
            sb.append(" palette:").append(palette.trim());
        return sb.toString();
    }

    /**
     * Spaces and hyphens both become underscores, so "Mr Mime" and "mr-mime" each guess "mr_mime".
     */
    private static ResourceLocation tryPathGuesses(String speciesId) {
        String base = (speciesId == null ? "" : speciesId.trim().toLowerCase(Locale.ROOT))
                .replace(' ', '_')
                .replace('-', '_');
        // An id with characters a resource path can't hold (e.g. an accent or apostrophe) has no
        // texture to guess.
        if (!base.matches("[a-z0-9/._-]*"))
            return null;
        // The order sets precedence: the GUI sprite path is checked first, and the first existing
        // resource is returned.
        ResourceLocation[] guesses = new ResourceLocation[] {
                ResourceLocation.fromNamespaceAndPath("pixelmon", "textures/gui/sprites/pokemon/" + base + ".png"),
                ResourceLocation.fromNamespaceAndPath("pixelmon", "textures/pokemon/" + base + "/icon.png"),
                ResourceLocation.fromNamespaceAndPath("pixelmon", "textures/pokemon/" + base + ".png")
        };
        for (ResourceLocation rl : guesses) {
            if (resourceExists(rl))
                return rl;
        }
        return null;
    }

    /**
     * getResource returns an Optional. If the first attempt throws, the same lookup is retried
     * with a null check on its result. A second failure, such as having no client instance,
     * reports false.
     */
    private static boolean resourceExists(ResourceLocation rl) {
        try {
            return Minecraft.getInstance().getResourceManager().getResource(rl).isPresent();
        } catch (Throwable t) {
            try {
                Optional<?> r = Minecraft.getInstance().getResourceManager().getResource(rl);
                return r != null && r.isPresent();
            } catch (Throwable ignored) {
                return false;
            }
        }
    }
}
