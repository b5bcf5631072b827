package io.soltemex.dacs

/** The B-side name of [Consensus]. */
typealias Consensus2 = Consensus

/** The B-side name of [ClaimType]. */
typealias ClaimType2 = ClaimType

/** The B-side name of [PersonaOpinion]. */
typealias Opinion = PersonaOpinion

/** The B-side name of [PersonaType]. */
typealias Persona3 = PersonaType

/** The B-side name of [DACSResult]. */
typealias DacsResult = DACSResult

/** The A-side name of [FactVerdict2]: the status of one fact-checked claim. */
typealias FactStatus = FactVerdict2

/** The B-side name of [VetoConsensusEngine]. */
typealias DefaultConsensusDeriver = VetoConsensusEngine
