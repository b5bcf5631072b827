/*
 * Compares against the current edition; before initialization, isDesktop() is true because
 * getEdition() defaults to DESKTOP.
 */
package io.soltemex.server.config

/**
 * Edition checks against the current edition.
 */
fun isDesktop(): Boolean = Edition2.getEdition() == Edition2.DESKTOP
fun isNotDesktop(): Boolean = !isDesktop()
fun isEnterprise(): Boolean = Edition2.getEdition() == Edition2.ENTERPRISE
