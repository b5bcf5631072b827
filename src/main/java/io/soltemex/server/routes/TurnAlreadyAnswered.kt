/*
 * Private unchecked exception, visible only within this file, carrying no message.
 */
package io.soltemex.server.routes

private class TurnAlreadyAnswered : RuntimeException()
