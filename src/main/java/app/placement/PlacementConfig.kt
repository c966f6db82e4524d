package app.placement

/**
 * The configuration of a placement; a placement the SDK does not know has the default one.
 */
class PlacementConfig
