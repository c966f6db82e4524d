package app.power

/**
 * Handed to the presentation, which reads nothing of it yet.
 */
class PowerSaveModeListener
