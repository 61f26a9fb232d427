package com.lanbenix.viditems

/** A single object detection result. */
data class DetectionResult(
    val label: String,
    val confidence: Float,
    val left: Float, val top: Float, val right: Float, val bottom: Float
)
