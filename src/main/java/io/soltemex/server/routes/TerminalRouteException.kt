/*
 * Declares an unchecked exception type, visible only within this file, carrying no message.
 */
package io.soltemex.server.routes

private class TerminalRouteException : RuntimeException()
