package app.assist

import com.freegm.assist.AssistService

/** The callbacks of the service's FloatingBall: a tap opens the overlay for the service. */
internal class BallController(@JvmField val service: AssistService)
