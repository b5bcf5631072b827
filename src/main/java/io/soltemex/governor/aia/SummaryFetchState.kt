package io.soltemex.governor.aia
