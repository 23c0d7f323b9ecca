/*
 * Fixed set of 3D diagram kinds, with ordinals in declaration order.
 */
package com.dorvefen.app.model

enum class Diagram3DType {
    EM_WAVE,
    HELICAL_PARTICLE,
    SOLENOID_FIELD,
    ELECTRIC_DIPOLE,
    CARNOT_CYCLE,
    YDSE_INTERFERENCE
}
