package io.soltemex.verifier

/** The B-side name of [ApiEndpoint]. */
typealias ApiEndpoint2 = ApiEndpoint

/** The B-side name of [PreVerificationContext]. */
typealias PreVerificationContext2 = PreVerificationContext

/** The B-side name of [PostVerificationContext]. */
typealias PostVerificationContext2 = PostVerificationContext
