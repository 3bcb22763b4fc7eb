/*
 * Enumerates the wizard's steps as constants, grouped into item, battle and Pokemon paths, each
 * with its own reward menu, followed by shared steps.
 */
package me.spin.trainerquests.wizard;

public enum WizardStage {
    TYPE_SELECT,

    // Item stages
    ITEM_ITEM_ID_PROMPT,
    ITEM_AMOUNT_PROMPT,
    ITEM_MATCH_MODE,
    REWARD_MENU,

    // Battle stages
    BATTLE_KIND_SELECT,
    BATTLE_POKEMON_ANY_OR_SPECIES,
    BATTLE_POKEMON_SPECIES_INPUT,
    BATTLE_POKEMON_COUNT_INPUT,
    BATTLE_PLAYER_ANY_OR_SPECIFIC,
    BATTLE_PLAYER_NAME_INPUT,
    BATTLE_PLAYER_COUNT_INPUT,
    REWARD_MENU_BATTLE,

    // Pokemon stages
    POKEMON_SPECIES_INPUT,
    POKEMON_SETUP,
    POKEMON_NATURE_SELECT,
    POKEMON_GENDER_SELECT,
    POKEMON_IV_INPUT,
    POKEMON_EV_INPUT,
    REWARD_MENU_POKEMON,
    REWARD_POKEMON_SELECT,
    POKEMON_POKEBALL_SELECT,

    // Shared stages
    MAX_CLAIMANTS_INPUT,
    MIN_RANK_INPUT,
    REPEATABLE_INPUT,
    NAME_INPUT,
    DURATION_HOURS_INPUT,
    XP_REWARD_INPUT,
    /**
     * Constants keep declaration order, so inserting or reordering one shifts the ordinal() and
     * compareTo results of every later constant.
     */
    CONFIRMATION;
}
