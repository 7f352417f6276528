package com.ai.osmos.models.enums

/** What a display-ad response is parsed for: one ad, or a list of ads. */
enum class DisplayAdFormat { Banner, Carousel, MultiAdCarousel }
