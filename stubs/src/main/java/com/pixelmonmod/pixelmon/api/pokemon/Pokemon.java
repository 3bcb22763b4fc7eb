// Stand-in for Pixelmon's Pokemon (the real mod can't be had here): the data of one Pokémon and its NBT round trip.
package com.pixelmonmod.pixelmon.api.pokemon;

import com.pixelmonmod.api.registry.RegistryValue;
import com.pixelmonmod.pixelmon.api.pokemon.item.pokeball.PokeBall;
import com.pixelmonmod.pixelmon.api.pokemon.item.pokeball.PokeBallRegistry;
import com.pixelmonmod.pixelmon.api.pokemon.species.Form;
import com.pixelmonmod.pixelmon.api.pokemon.species.Palette;
import com.pixelmonmod.pixelmon.api.pokemon.species.Species;
import com.pixelmonmod.pixelmon.api.pokemon.species.gender.Gender;
import com.pixelmonmod.pixelmon.api.pokemon.stats.BattleStatsType;
import com.pixelmonmod.pixelmon.api.pokemon.stats.PermanentStats;
import com.pixelmonmod.pixelmon.api.registries.PixelmonSpecies;
import com.pixelmonmod.pixelmon.api.storage.StoragePosition;
import com.pixelmonmod.pixelmon.battles.attacks.Attack;
import com.pixelmonmod.pixelmon.battles.attacks.Moveset;
import java.util.UUID;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Public, with public getters: QuestValidators reads several of them by reflection. Made by PokemonFactory. */
public class Pokemon {
    private static final String[] IV_KEYS = {"IVHP", "IVAttack", "IVDefense", "IVSpAtt", "IVSpDef", "IVSpeed"};
    private static final String[] EV_KEYS = {"EVHP", "EVAttack", "EVDefense", "EVSpecialAttack", "EVSpecialDefense", "EVSpeed"};

    private UUID uuid = UUID.randomUUID();
    private Species species;
    private Form form;
    private Palette palette = Palette.NONE;
    private int level = 5;
    /**
     * Every Pokémon starts HARDY here, while Pixelmon gives a newly made Pokémon a random nature.
     */
    private Nature nature = Nature.HARDY;
    private Gender gender;
    private boolean shiny;
    private PokeBall ball = PokeBallRegistry.POKE_BALL.get();
    private Growth growth = Growth.ORDINARY;
    private int friendship = 70;
    private final PermanentStats ivs = new PermanentStats(31);
    private final PermanentStats evs = new PermanentStats(252);
    private Ability ability;
    private final Moveset moveset = new Moveset(this);
    private String originalTrainer;
    private UUID originalTrainerUUID;
    private StoragePosition position;

    public Pokemon(Species species) { setSpecies(species); }

    public UUID getUUID() { return uuid; }

    public Species getSpecies() { return species; }

    /** Also resets form, gender (if no longer possible), ability and moves to the species' defaults. */
    public void setSpecies(Species species) {
        this.species = species;
        this.form = species.getDefaultForm();
        if (gender == null || !form.getPossibleGenders().contains(gender)) gender = form.getPossibleGenders().get(0);
        this.ability = new Ability(species.getDefaultAbility());
        moveset.clear();
        // Every default move gets 20 PP here, while in Pixelmon a move's PP depends on the move.
        for (String m : species.getDefaultMoves()) moveset.add(new Attack(m, 20));
    }

    public Form getForm() { return form; }
    /** False (and no change) when the species has no such form. */
    public boolean setForm(String name) {
        Form f = species.getForm(name);
        if (f != null) form = f;
        return f != null;
    }

    public Palette getPalette() { return palette; }
    public void setPalette(String name) { palette = Palette.of(name); }

    public int getPokemonLevel() { return level; }
    public void setLevel(int level) {
        if (level < 1 || level > 100) throw new IllegalArgumentException("level must be 1..100, got " + level);
        this.level = level;
    }

    public Nature getNature() { return nature; }
    public void setNature(Nature nature) { this.nature = nature; }

    public Gender getGender() { return gender; }
    public void setGender(Gender gender) { this.gender = gender; }

    public boolean isShiny() { return shiny; }
    public void setShiny(boolean shiny) { this.shiny = shiny; }

    public PokeBall getBall() { return ball; }
    public void setBall(PokeBall ball) { this.ball = ball; }

    public Growth getGrowth() { return growth; }
    public void setGrowth(Growth growth) { this.growth = growth; }

    public int getFriendship() { return friendship; }
    public void setFriendship(int friendship) { this.friendship = Math.max(0, Math.min(255, friendship)); }

    public PermanentStats getIVs() { return ivs; }
    public PermanentStats getEVs() { return evs; }

    public Ability getAbility() { return ability; }
    public void setAbility(String name) { ability = new Ability(name); }

    public Moveset getMoveset() { return moveset; }

    public String getOriginalTrainer() { return originalTrainer; }
    public UUID getOriginalTrainerUUID() { return originalTrainerUUID; }
    public void setOriginalTrainer(UUID id, String name) {
        this.originalTrainerUUID = id;
        this.originalTrainer = name;
    }

    /** Where the Pokémon sits (party: box -1), or null when in no storage. Set by the storages. */
    public StoragePosition getPosition() { return position; }
    public void setPosition(StoragePosition position) { this.position = position; }

    /**
     * Writes only the fields this class keeps; Pixelmon's Pokemon also saves more, such as
     * nickname and held item.
     */
    public CompoundTag writeToNBT(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putString("Species", species.getName());
        tag.putShort("ndex", (short) species.getDex());
        tag.putUUID("UUID", uuid);
        tag.putString("Form", form.getName());
        tag.putString("palette", palette.getName());
        tag.putInt("Level", level);
        tag.putInt("Nature", nature.ordinal());
        tag.putString("Gender", gender.name());
        tag.putBoolean("Shiny", shiny);
        tag.putString("CaughtBall", ball == null ? "" : ball.getName());
        tag.putString("Growth", growth.name());
        tag.putInt("Friendship", friendship);
        tag.putString("Ability", ability.getName());
        for (BattleStatsType t : BattleStatsType.values()) {
            tag.putInt(IV_KEYS[t.ordinal()], ivs.getStat(t));
            tag.putInt(EV_KEYS[t.ordinal()], evs.getStat(t));
        }
        ListTag moves = new ListTag();
        for (int i = 0; i < moveset.size(); i++) {
            CompoundTag m = new CompoundTag();
            m.putString("MoveID", moveset.get(i).getActualMove().getAttackName());
            m.putInt("MovePP", moveset.get(i).pp);
            moves.add(m);
        }
        tag.put("Moveset", moves);
        if (originalTrainer != null) tag.putString("OriginalTrainer", originalTrainer);
        if (originalTrainerUUID != null) tag.putUUID("OriginalTrainerUUID", originalTrainerUUID);
        return tag;
    }

    /** Reads what writeToNBT wrote; keys that are missing leave the current value. */
    public Pokemon readFromNBT(CompoundTag tag, HolderLookup.Provider registries) {
        RegistryValue<Species> sp = PixelmonSpecies.fromName(tag.getString("Species"));
        if (sp.isPresent()) setSpecies(sp.get());
        if (tag.hasUUID("UUID")) uuid = tag.getUUID("UUID");
        if (tag.contains("Form")) setForm(tag.getString("Form"));
        if (tag.contains("palette")) setPalette(tag.getString("palette"));
        if (tag.contains("Level")) level = Math.max(1, Math.min(100, tag.getInt("Level")));
        if (tag.contains("Nature")) nature = Nature.values()[Math.floorMod(tag.getInt("Nature"), Nature.values().length)];
        if (tag.contains("Gender")) gender = enumOr(Gender.class, tag.getString("Gender"), gender);
        if (tag.contains("Shiny")) shiny = tag.getBoolean("Shiny");
        if (tag.contains("CaughtBall")) ball = PokeBallRegistry.getPokeBall(tag.getString("CaughtBall")).get();
        if (tag.contains("Growth")) growth = enumOr(Growth.class, tag.getString("Growth"), growth);
        if (tag.contains("Friendship")) setFriendship(tag.getInt("Friendship"));
        if (tag.contains("Ability")) setAbility(tag.getString("Ability"));
        for (BattleStatsType t : BattleStatsType.values()) {
            if (tag.contains(IV_KEYS[t.ordinal()])) ivs.setStat(t, clamp(tag.getInt(IV_KEYS[t.ordinal()]), 31));
            if (tag.contains(EV_KEYS[t.ordinal()])) evs.setStat(t, clamp(tag.getInt(EV_KEYS[t.ordinal()]), 252));
        }
        if (tag.contains("Moveset")) {
            moveset.clear();
            ListTag moves = tag.getList("Moveset", Tag.TAG_COMPOUND);
            for (int i = 0; i < moves.size(); i++) {
                CompoundTag m = moves.getCompound(i);
                if (!m.getString("MoveID").isEmpty()) moveset.add(new Attack(m.getString("MoveID"), m.getInt("MovePP")));
            }
        }
        if (tag.contains("OriginalTrainer")) originalTrainer = tag.getString("OriginalTrainer");
        if (tag.hasUUID("OriginalTrainerUUID")) originalTrainerUUID = tag.getUUID("OriginalTrainerUUID");
        return this;
    }

    private static int clamp(int v, int max) { return Math.max(0, Math.min(max, v)); }

    private static <E extends Enum<E>> E enumOr(Class<E> type, String name, E fallback) {
        for (E e : type.getEnumConstants()) if (e.name().equalsIgnoreCase(name)) return e;
        return fallback;
    }

    /** One line for consoles: species, level, nature, gender, form, palette, shiny, ball, growth, OT, IVs, EVs. */
    @Override public String toString() {
        return species.getName() + " lvl " + level + " " + nature.getSerializedName() + " " + gender.name().toLowerCase()
                + " form:" + (form.getName().isEmpty() ? "base" : form.getName()) + " palette:" + palette.getName()
                + (shiny ? " shiny" : "") + " ball:" + (ball == null ? "none" : ball.getName()) + " growth:" + growth
                + " ot:" + (originalTrainer != null ? originalTrainer : "-") + " ivs:" + ivs + " evs:" + evs;
    }
}
