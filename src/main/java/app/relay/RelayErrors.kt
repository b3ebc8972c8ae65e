package app.relay

// The bridge's error answer is one exception; older callers use these names for it.
typealias HerdHttpException = ApiError
