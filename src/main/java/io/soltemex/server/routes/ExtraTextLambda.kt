package io.soltemex.server.routes

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Builds the route's response text on the IO dispatcher.
internal suspend fun loadText(): String = withContext(Dispatchers.IO) { TextReport.build() }
