package io.soltemex.governor
