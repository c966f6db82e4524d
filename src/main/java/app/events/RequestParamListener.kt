package app.events

/** What the core script reaches as `HYPRRequestParamListener`. */
interface RequestParamListener
