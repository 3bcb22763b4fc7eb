/*
 * Names the wizard stages, grouped into capture criteria, reward choice, and naming through
 * confirmation; each new session starts at CAPTURE_SPECIES_INPUT.
 */
package me.spin.trainerquests.player;

public enum PlayerWizardStage {
    CAPTURE_SPECIES_INPUT,
    CAPTURE_SETUP,
    CAPTURE_IV_INPUT,
    CAPTURE_EV_INPUT,
    CAPTURE_NATURE_SELECT,
    CAPTURE_GENDER_SELECT,

    REWARD_MODE_SELECT,
    REWARD_MONEY_INPUT,
    REWARD_POKEMON_SELECT,

    NAME_INPUT,
    DESC_INPUT,
    DURATION_INPUT,
    CONFIRMATION
}
