/*
 * Holds fixed physics study content as three read-only lists on one singleton: six 3D diagram
 * descriptions, thirteen exam formula cards, and five concept explainers written in romanized
 * Hindi mixed with English. No code here changes the lists after they are built, so every caller
 * reads the same entries. The lists do not refer to each other. Each entry has its own string id,
 * prefixed d_, f_ or c_ depending on the list it belongs to. Each entry is built by calling the
 * constructor of a type declared elsewhere in the package, using named arguments.
 */
package com.dorvefen.app.model

/**
 * As a Kotlin object, the repository has a single instance. It is initialized on first access to
 * any member, and the three list properties are evaluated in declaration order during that
 * initialization. Each property is a val built with listOf, so callers get a read-only List and
 * cannot add, remove or reorder entries through it. Adding content means adding another
 * constructor call inside the relevant listOf.
 */
object PhysicsResourcesRepository {

    /**
     * Six diagram entries, each with a different Diagram3DType value: EM_WAVE, HELICAL_PARTICLE,
     * SOLENOID_FIELD, ELECTRIC_DIPOLE, CARNOT_CYCLE and YDSE_INTERFERENCE. Within this list,
     * either type or id identifies a single entry. govsFormulas is a list of Pairs built with
     * `to`: the first value is the label and the second is the formula text, kept in declaration
     * order. parentNote packs a whole summary into one string: a heading wrapped in asterisks,
     * then lines starting with '•' separated by \n escapes. category is free text repeated across
     * entries ('Electrodynamics' appears three times), so matching on it depends on exact
     * spelling.
     */
    val diagrams = listOf(
        Physics3DDiagramInfo(
            id = "d_em_wave",
            name = "Electromagnetic Wave (EM Wave)",
            conceptTitle = "Transverse Oscillation of E & B Fields",
            category = "Electrodynamics",
            type = Diagram3DType.EM_WAVE,
            keyExplanations = listOf(
                "Electric field E(x,t) and Magnetic field B(x,t) oscillate mutually perpendicular to each other and to the propagation direction.",
                "Poynting Vector: S = (1/μ₀) · (E × B) points in the direction of electromagnetic energy flux.",
                "Wave speed in vacuum: c = 1 / √(μ₀ε₀) ≈ 3 × 10⁸ m/s.",
                "Ratio of peak field amplitudes is constant: E₀ / B₀ = c."
            ),
            govsFormulas = listOf(
                "Electric Wave" to "E_y = E₀ · sin(kx - ωt)",
                "Magnetic Wave" to "B_z = B₀ · sin(kx - ωt)",
                "Wave Vector & Speed" to "k = 2π/λ,  c = ω/k = E₀/B₀",
                "Energy Density" to "u = ½ ε₀E² + ½ B²/μ₀"
            ),
            jeeNeetStrategy = "JEE/NEET frequently tests the direction of (E × B). If wave travels in +x and E is in +y, B MUST be in +z so that (i^ × j^ = k^).",
            commonTraps = "Warning: E and B reach maximum and zero at the exact SAME time and position (they are in phase, phase difference Δφ = 0). Do NOT confuse this with 90° spatial orientation!",
            parentNote = "⚡ *JEE/NEET Physics — EM Wave Notes*\n• E ⟂ B ⟂ c propagation vector.\n• c = 1/√(μ₀ε₀) = E₀/B₀\n• E & B oscillate IN PHASE (Δφ = 0)."
        ),
        Physics3DDiagramInfo(
            id = "d_helical",
            name = "Helical Motion in Magnetic Field",
            conceptTitle = "Charged Particle Trajectory with θ ≠ 90°",
            category = "Magnetism",
            type = Diagram3DType.HELICAL_PARTICLE,
            keyExplanations = listOf(
                "When velocity v makes an angle θ with uniform magnetic field B, v resolves into v_parallel = v·cosθ and v_perpendicular = v·sinθ.",
                "v_parallel produces uniform linear drift along B since magnetic force F_parallel = q(v_parallel × B) = 0.",
                "v_perpendicular provides centripetal force q·v_perp·B = m·v_perp² / r, generating circular motion in the perpendicular plane.",
                "Combining linear drift and circular motion produces a 3D helical trajectory."
            ),
            govsFormulas = listOf(
                "Cyclotron Radius" to "r = (m · v · sinθ) / (q · B)",
                "Time Period" to "T = (2π · m) / (q · B)",
                "Helix Pitch" to "p = v_parallel · T = (2π m · v · cosθ) / (q · B)",
                "Cyclotron Frequency" to "f_c = 1/T = (q · B) / (2π · m)"
            ),
            jeeNeetStrategy = "Time period T and cyclotron frequency f_c are strictly independent of speed v and radius r. Highly tested in JEE Main & Advanced!",
            commonTraps = "Trap: Remember that pitch uses v·cosθ while radius uses v·sinθ. If θ = 90°, pitch is 0 (pure circle). If θ = 0°, radius is 0 (straight line).",
            parentNote = "🌀 *JEE/NEET Physics — Helical Motion in B*\n• Radius: r = (m·v·sinθ) / (q·B)\n• Pitch: p = (2π m·v·cosθ) / (q·B)\n• Time Period T is independent of velocity!"
        ),
        Physics3DDiagramInfo(
            id = "d_solenoid",
            name = "Finite & Long Solenoid 3D Field",
            conceptTitle = "Biot-Savart Law & Ampere's Circuital Law",
            category = "Electrodynamics",
            type = Diagram3DType.SOLENOID_FIELD,
            keyExplanations = listOf(
                "Inside a long tightly-wound solenoid, the magnetic field is nearly uniform, parallel to the solenoid axis, and concentrated.",
                "Outside the solenoid, field lines spread out over a huge volume, making B_exterior ≈ 0.",
                "Right-Hand Grip Rule: Curl right hand fingers along current I in coils; thumb points toward North Pole of the solenoid."
            ),
            govsFormulas = listOf(
                "Ideal Long Solenoid" to "B = μ₀ · n · I",
                "At Ends of Long Solenoid" to "B_end = ½ μ₀ · n · I",
                "Finite Solenoid on Axis" to "B = (μ₀ n I / 2) · (cosθ₁ - cosθ₂)",
                "Turns per unit length" to "n = N / L"
            ),
            jeeNeetStrategy = "In finite solenoid problems, remember that at the exact edge of a long solenoid, the field drops to exactly HALF: B = ½ μ₀ n I.",
            commonTraps = "Watch 'n': lowercase n is number of turns per meter (N/L), NOT total turns N. Multiplying by N instead of n is the #1 student error.",
            parentNote = "🧲 *JEE/NEET Physics — Solenoid Magnetic Field*\n• Inside center: B = μ₀·n·I\n• At ends: B = ½ μ₀·n·I\n• n = N / L (turns per unit length)."
        ),
        Physics3DDiagramInfo(
            id = "d_electric_dipole",
            name = "3D Electric Dipole & Field Lines",
            conceptTitle = "Axial vs Equatorial Electric Field",
            category = "Electrodynamics",
            type = Diagram3DType.ELECTRIC_DIPOLE,
            keyExplanations = listOf(
                "A pair of equal and opposite charges +q and -q separated by a small distance 2a forms an electric dipole.",
                "Dipole moment vector p points from negative charge -q to positive charge +q (|p| = q · 2a).",
                "At far distance r >> a, the electric field decays as 1/r³ rather than 1/r² of a single monopole point charge.",
                "Axial electric field is parallel to p; equatorial electric field is anti-parallel to p."
            ),
            govsFormulas = listOf(
                "Dipole Moment" to "p = q · 2a  (from -q to +q)",
                "Axial Field (r >> a)" to "E_axial = (1 / 4πε₀) · (2p / r³)",
                "Equatorial Field (r >> a)" to "E_equat = (1 / 4πε₀) · (p / r³)",
                "Torque in Uniform E" to "τ = p × E = p · E · sinθ",
                "Potential Energy" to "U = -p · E = -p · E · cosθ"
            ),
            jeeNeetStrategy = "Ratio of Axial to Equatorial field magnitude at same distance r is strictly 2:1 (E_axial = 2 · E_equatorial).",
            commonTraps = "Direction Trap: At the equatorial line, the electric field vector E is strictly ANTI-PARALLEL to the dipole moment p.",
            parentNote = "⚡ *JEE/NEET Physics — Electric Dipole*\n• E_axial = 2kp / r³ (parallel to p)\n• E_equatorial = kp / r³ (anti-parallel to p)\n• Torque τ = p × E, Potential Energy U = -p · E."
        ),
        Physics3DDiagramInfo(
            id = "d_carnot",
            name = "Carnot Heat Engine Cycle (3D P-V-T)",
            conceptTitle = "Maximum Theoretical Thermodynamic Efficiency",
            category = "Thermodynamics",
            type = Diagram3DType.CARNOT_CYCLE,
            keyExplanations = listOf(
                "Operating between hot source (T₁) and cold sink (T₂), the Carnot cycle comprises 4 reversible processes:",
                "Stage 1: Reversible Isothermal expansion at T₁ (absorbs heat Q₁).",
                "Stage 2: Reversible Adiabatic expansion from T₁ down to T₂ (work done by gas, Q = 0).",
                "Stage 3: Reversible Isothermal compression at T₂ (rejects heat Q₂).",
                "Stage 4: Reversible Adiabatic compression back to initial state at T₁."
            ),
            govsFormulas = listOf(
                "Carnot Efficiency" to "η = 1 - (T₂ / T₁) = W_net / Q₁",
                "Heat Ratio" to "Q₁ / T₁ = Q₂ / T₂",
                "Net Work Output" to "W = Q₁ - Q₂ = Area enclosed by PV loop",
                "Refrigerator COP" to "β = T₂ / (T₁ - T₂) = Q₂ / W"
            ),
            jeeNeetStrategy = "Carnot efficiency depends ONLY on absolute temperatures T₁ and T₂ (in KELVIN), completely independent of working substance nature.",
            commonTraps = "Fatal Mistake: Always convert temperatures to Kelvin! Using Celsius (°C) in η = 1 - T₂/T₁ gives completely wrong answers in JEE/NEET.",
            parentNote = "🔥 *JEE/NEET Physics — Carnot Engine*\n• Efficiency: η = 1 - (T₂ / T₁) (Kelvin mandatory!)\n• Refrigerator COP: β = T₂ / (T₁ - T₂)\n• Work done = Area enclosed by PV loop."
        ),
        Physics3DDiagramInfo(
            id = "d_ydse",
            name = "Young's Double Slit 3D Interference",
            conceptTitle = "Wave Optics & Path Difference Geometry",
            category = "Wave Optics",
            type = Diagram3DType.YDSE_INTERFERENCE,
            keyExplanations = listOf(
                "Two coherent slits S₁ and S₂ separated by distance d illuminate a screen placed at distance D.",
                "Path difference for a point P at height y on screen: Δx = S₂P - S₁P ≈ d · sinθ ≈ y · d / D.",
                "Constructive interference (Bright fringe): Δx = n · λ (n = 0, ±1, ±2...)",
                "Destructive interference (Dark fringe): Δx = (2n - 1) · λ / 2 (n = 1, 2...)"
            ),
            govsFormulas = listOf(
                "Path Difference" to "Δx = (y · d) / D",
                "Fringe Width" to "β = (λ · D) / d",
                "Angular Fringe Width" to "θ = λ / d",
                "Intensity at Screen" to "I = 4 · I₀ · cos²(φ / 2), where φ = (2π/λ)Δx"
            ),
            jeeNeetStrategy = "When entire apparatus is submerged in a liquid of refractive index μ: wavelength becomes λ' = λ/μ, so fringe width β' = β/μ (fringes contract!).",
            commonTraps = "If a thin sheet of glass (thickness t, refractive index μ) is inserted in one slit beam, the entire fringe pattern shifts by Δy = (μ - 1)t · D / d WITHOUT changing fringe width β.",
            parentNote = "🌊 *JEE/NEET Physics — YDSE Interference*\n• Fringe width: β = (λ · D) / d\n• In medium μ: β' = β / μ\n• Glass sheet shift: Δy = (μ - 1)t · D / d"
        )
    )

    /**
     * Thirteen formula cards with ids prefixed f_. keyFormulas is one string whose formulas are
     * separated by \n escapes, while derivedRelations is a List with one relation per element, so
     * reading them one by one takes different handling. variableDescriptions uses mapOf, which
     * keeps insertion order and would keep only the last value for a repeated key. Some keys
     * combine symbols, for example 'X_L, X_C' or '1/4πε₀'. pyqFrequency holds only two distinct
     * strings across all cards, 'Very High (Every Year)' and 'High (Alternate Years)'.
     * quickExample carries its arithmetic inline, for example 3 half-lives give (1/2)³ = 12.5%
     * remaining.
     */
    val jeeNeetFormulaSheets = listOf(
        JeeNeetFormulaCard(
            id = "f_proj_1",
            category = "Mechanics",
            chapter = "Motion in a Plane (Projectile)",
            topic = "Projectile Motion on Horizontal Plane",
            keyFormulas = "H_max = (u² · sin²θ) / (2g)\nT = (2u · sinθ) / g\nR = (u² · sin2θ) / g",
            derivedRelations = listOf(
                "Trajectory Equation: y = x · tanθ · (1 - x/R)",
                "Relation: R = 4 · H_max · cotθ",
                "Max Range at θ = 45°: R_max = u² / g"
            ),
            variableDescriptions = mapOf(
                "u" to "Initial launch speed (m/s)",
                "θ" to "Launch angle with horizontal (deg or rad)",
                "g" to "Acceleration due to gravity (9.8 m/s²)",
                "R" to "Horizontal range (m)",
                "H_max" to "Maximum height reached (m)"
            ),
            textbookNote = "Air resistance neglected; uniform gravitational field g throughout.",
            commonMistakes = "Two angles of projection θ and (90° - θ) yield the exact SAME horizontal range R for the same launch speed u!",
            pyqFrequency = "Very High (Every Year)",
            quickExample = "For u=20 m/s at θ=30°: T = (2×20×0.5)/10 = 2s. H_max = (400×0.25)/20 = 5m. R = (400×√3/2)/10 = 34.64m."
        ),
        JeeNeetFormulaCard(
            id = "f_moi_1",
            category = "Mechanics",
            chapter = "Rotational Mechanics",
            topic = "Standard Moments of Inertia & Rolling Motion",
            keyFormulas = "Ring/Hoop: I = M·R²\nSolid Cylinder/Disk: I = ½ M·R²\nSolid Sphere: I = ⅖ M·R²\nHollow Sphere: I = ⅔ M·R²\nThin Rod (center): I = (1/12) M·L²",
            derivedRelations = listOf(
                "Parallel Axis Theorem: I = I_cm + M·d²",
                "Perpendicular Axis (planar lamina): I_z = I_x + I_y",
                "Total Rolling Kinetic Energy: K = ½ M·v² · (1 + k²/R²)",
                "Acceleration on Incline: a = (g · sinθ) / (1 + k²/R²)"
            ),
            variableDescriptions = mapOf(
                "M" to "Total mass of body (kg)",
                "R" to "Radius (m)",
                "k" to "Radius of gyration (k² = I_cm / M)",
                "I_cm" to "Moment of inertia about center of mass"
            ),
            textbookNote = "Perpendicular axis theorem is strictly valid ONLY for 2D flat planar objects, NOT for 3D bodies.",
            commonMistakes = "Race down an inclined plane: Body with SMALLEST (k²/R²) reaches the bottom FIRST with highest acceleration: Solid Sphere (0.4) > Solid Cylinder (0.5) > Hollow Sphere (0.67) > Ring (1.0).",
            pyqFrequency = "Very High (Every Year)",
            quickExample = "Solid sphere rolling without slipping: k²/R² = 2/5 = 0.4. a = g·sinθ / 1.4 = (5/7) g·sinθ."
        ),
        JeeNeetFormulaCard(
            id = "f_grav_1",
            category = "Mechanics",
            chapter = "Gravitation & Satellites",
            topic = "Gravitational Field, Potential & Orbital Mechanics",
            keyFormulas = "V_g(r) = -G·M / r\nv_orbital = √(G·M / r)\nv_escape = √(2G·M / R) = √(2gR)\nKepler's 3rd Law: T² = (4π² / GM) · r³",
            derivedRelations = listOf(
                "Height variation of g: g_h = g · (1 - 2h/R)  [for h << R]",
                "Depth variation of g: g_d = g · (1 - d/R)",
                "Total Satellite Energy: E = -½ (G·M·m / r) = -K = ½ U"
            ),
            variableDescriptions = mapOf(
                "G" to "6.674 × 10⁻¹¹ N m²/kg²",
                "M" to "Mass of Earth / central body (kg)",
                "R" to "Radius of Earth (6400 km)",
                "v_escape" to "Escape velocity from Earth surface = 11.2 km/s"
            ),
            textbookNote = "Reference zero potential is assumed at infinity (r → ∞).",
            commonMistakes = "Remember: Total energy of a bound satellite is NEGATIVE: E = -K. If kinetic energy is doubled, total energy becomes zero and the satellite escapes into a parabolic orbit!",
            pyqFrequency = "High (Alternate Years)",
            quickExample = "At depth d = R/2: g_d = g(1 - 0.5) = g/2 = 4.9 m/s²."
        ),
        JeeNeetFormulaCard(
            id = "f_gauss_1",
            category = "Electrodynamics",
            chapter = "Electrostatics & Gauss Law",
            topic = "Electric Fields of Standard Charge Distributions",
            keyFormulas = "Point Charge: E = (1/4πε₀) · (q / r²)\nInfinite Line: E = λ / (2πε₀ · r)\nInfinite Non-Conducting Sheet: E = σ / (2ε₀)\nInfinite Conducting Plate: E = σ / ε₀\nUniform Shell (outside): E = q / (4πε₀r²)\nUniform Shell (inside): E = 0",
            derivedRelations = listOf(
                "Gauss's Law: Φ = ∮ E · dA = q_enclosed / ε₀",
                "Electric Potential of Point Charge: V = q / (4πε₀ r)",
                "Relationship between E and V: E = -∇V = -(∂V/∂x i^ + ∂V/∂y j^ + ∂V/∂z k^)"
            ),
            variableDescriptions = mapOf(
                "λ" to "Linear charge density (C/m)",
                "σ" to "Surface charge density (C/m²)",
                "ε₀" to "Permittivity of free space (8.854 × 10⁻¹² F/m)",
                "1/4πε₀" to "9 × 10⁹ N m²/C²"
            ),
            textbookNote = "Conductors are in electrostatic equilibrium; interior electric field is strictly zero.",
            commonMistakes = "Non-conducting sheet gives E = σ / (2ε₀), while a conducting plate has TWO charged surfaces giving E = σ / ε₀. Knowing which one the problem states avoids losing 4 marks!",
            pyqFrequency = "Very High (Every Year)",
            quickExample = "If V(x,y,z) = 2x² - 3y: E = -[∂(2x²)/∂x i^ + ∂(-3y)/∂y j^] = -4x i^ + 3 j^. At (1,2): E = -4 i^ + 3 j^ (magnitude 5 N/C)."
        ),
        JeeNeetFormulaCard(
            id = "f_cap_1",
            category = "Electrodynamics",
            chapter = "Capacitance & Dielectrics",
            topic = "Capacitor Networks, Dielectrics & Energy",
            keyFormulas = "C = (K · ε₀ · A) / d\nEnergy: U = ½ C·V² = Q² / (2C) = ½ Q·V\nEnergy Density: u_E = ½ ε₀ · E²",
            derivedRelations = listOf(
                "Series Combination: 1/C_eq = 1/C₁ + 1/C₂ + ...",
                "Parallel Combination: C_eq = C₁ + C₂ + ...",
                "Dielectric Slab of thickness t < d: C = ε₀ A / [d - t + t/K]",
                "Force between plates: F = Q² / (2 ε₀ A) = ½ Q · E"
            ),
            variableDescriptions = mapOf(
                "C" to "Capacitance (Farad, F)",
                "K" to "Dielectric constant (dimensionless, K ≥ 1)",
                "A" to "Plate area (m²)",
                "d" to "Plate separation (m)",
                "V" to "Potential difference across plates (Volt)"
            ),
            textbookNote = "Edge effects neglected (fringing field negligible when plate dimensions >> d).",
            commonMistakes = "When dielectric is inserted with BATTERY CONNECTED: V remains constant, C increases by K, Q increases by K, and U increases by K. With BATTERY DISCONNECTED: Q remains constant, C increases by K, V decreases by K, and U decreases by K!",
            pyqFrequency = "Very High (Every Year)",
            quickExample = "With battery disconnected, inserting dielectric K=4 decreases stored energy to U/4. The remaining 3/4 U is released as mechanical work pulling in the slab."
        ),
        JeeNeetFormulaCard(
            id = "f_current_1",
            category = "Electrodynamics",
            chapter = "Current Electricity & Circuits",
            topic = "Drift Velocity, Resistance & Kirchhoff's Laws",
            keyFormulas = "I = n · e · A · v_d\nv_d = (e · E · τ) / m\nR = ρ · (L / A) = (m · L) / (n · e² · τ · A)",
            derivedRelations = listOf(
                "Ohm's Law in vector form: J = σ · E  (where σ = 1/ρ)",
                "Temperature dependence: R_T = R₀ · (1 + α · ΔT)",
                "Cell with internal resistance r: V = E - I·r  (discharging), V = E + I·r  (charging)",
                "Maximum Power Transfer Theorem: P_max = E² / (4r)  when R_load = r_internal"
            ),
            variableDescriptions = mapOf(
                "v_d" to "Drift velocity (typically ~10⁻⁴ m/s in copper)",
                "n" to "Free electron number density (m⁻³)",
                "τ" to "Average relaxation collision time (s)",
                "ρ" to "Resistivity (Ω·m)",
                "α" to "Temperature coefficient of resistance (K⁻¹)"
            ),
            textbookNote = "Steady DC currents; conductors at uniform temperature.",
            commonMistakes = "When a wire of initial length L is STRETCHED to n times its length (L' = nL): volume remains constant (A' = A/n), so new resistance R' = n² · R (NOT n·R)!",
            pyqFrequency = "Very High (Every Year)",
            quickExample = "A 10 Ω wire is stretched to double its length (n=2). New resistance R' = 2² × 10 = 40 Ω."
        ),
        JeeNeetFormulaCard(
            id = "f_emi_ac_1",
            category = "Electrodynamics",
            chapter = "EMI & Alternating Current (AC)",
            topic = "Faraday's Law, Inductance & Series LCR Resonance",
            keyFormulas = "ε = -dΦ/dt = -L · (dI/dt)\nZ = √[R² + (X_L - X_C)²]\nResonant Frequency: f_r = 1 / (2π · √(L · C))\nQuality Factor: Q = (1/R) · √(L/C)",
            derivedRelations = listOf(
                "Motional EMF: ε = B · l · v  (for v ⟂ B ⟂ l)",
                "Inductive Reactance: X_L = ω·L = 2π f L",
                "Capacitive Reactance: X_C = 1 / (ω·C) = 1 / (2π f C)",
                "Power in AC: P_avg = V_rms · I_rms · cosφ, where cosφ = R / Z (power factor)"
            ),
            variableDescriptions = mapOf(
                "L" to "Self inductance (Henry, H)",
                "Z" to "Total AC Impedance (Ohm, Ω)",
                "X_L, X_C" to "Reactances (Ohm, Ω)",
                "cosφ" to "Power factor (0 ≤ cosφ ≤ 1)"
            ),
            textbookNote = "Linear inductors with negligible core saturation; sinusoidal AC voltage sources.",
            commonMistakes = "At resonance (X_L = X_C): Z is MINIMUM (Z = R), current I is MAXIMUM, power factor cosφ = 1, and voltage across LC combination is ZERO (V_L and V_C cancel out completely)!",
            pyqFrequency = "Very High (Every Year)",
            quickExample = "For L=100 mH, C=10 μF: f_r = 1 / [2π √(0.1 × 10⁻⁵)] = 1 / [2π × 10⁻³] = 1000 / (2π) ≈ 159.2 Hz."
        ),
        JeeNeetFormulaCard(
            id = "f_optics_1",
            category = "Optics",
            chapter = "Ray Optics & Optical Instruments",
            topic = "Snell's Law, Total Internal Reflection & Lens Maker",
            keyFormulas = "1/f = (μ_lens / μ_med - 1) · (1/R₁ - 1/R₂)\n1/f = 1/v - 1/u  (Thin Lens Equation)\nCritical Angle: sin(θ_c) = μ_rarer / μ_denser\nPrism Minimum Deviation: μ = sin[(A + δ_m)/2] / sin(A/2)",
            derivedRelations = listOf(
                "Mirror Formula: 1/f = 1/v + 1/u,  m = -v/u",
                "Lens Magnification: m = +v/u = f / (f + u)",
                "Astronomical Telescope: M = -f_o / f_e,  Length L = f_o + f_e",
                "Compound Microscope: M = -(v_o / u_o) · (1 + D / f_e)"
            ),
            variableDescriptions = mapOf(
                "f" to "Focal length (positive for convex, negative for concave)",
                "u" to "Object distance (negative for real objects in front)",
                "v" to "Image distance (positive for real image behind lens)",
                "D" to "Least distance of distinct vision (25 cm)"
            ),
            textbookNote = "Paraxial rays only; thin lenses with thickness negligible compared to radii.",
            commonMistakes = "Sign Convention Warning: Always substitute u with negative sign for real objects in 1/v - 1/u = 1/f. When a glass lens (μ=1.5) is dipped in water (μ=1.33), its focal length quadruples (f_water ≈ 4 · f_air)!",
            pyqFrequency = "Very High (Every Year)",
            quickExample = "Glass lens of f_air=20 cm immersed in water (μ=4/3): 1/f_water = [(1.5 / 1.33) - 1] / [(1.5 - 1)] × (1/20) = (1/8) / (1/2) × (1/20) = 1/80 ⇒ f_water = 80 cm."
        ),
        JeeNeetFormulaCard(
            id = "f_sound_waves_1",
            category = "Optics",
            chapter = "Wave Motion & Doppler Effect",
            topic = "Stationary Waves in Pipes & Doppler Shift",
            keyFormulas = "Doppler Observed Frequency: f' = f · [(v ± v_observer) / (v ∓ v_source)]\nOrgan Pipe (Open both ends): f_n = n · [v / (2L)]  (n = 1, 2, 3...)\nOrgan Pipe (Closed one end): f_n = (2n - 1) · [v / (4L)]  (n = 1, 2, 3...)",
            derivedRelations = listOf(
                "Speed of Sound in Gas: v = √(γ · R · T / M) = √(γ · P / ρ)",
                "Beat Frequency: f_beat = |f₁ - f₂|",
                "Speed of transverse wave on string: v = √(T / μ), where μ = mass/length"
            ),
            variableDescriptions = mapOf(
                "v" to "Speed of sound in medium (~340 m/s)",
                "v_observer" to "Speed of observer",
                "v_source" to "Speed of source",
                "γ" to "Heat capacity ratio (Cp / Cv)"
            ),
            textbookNote = "Speeds of source and observer are substantially less than speed of sound (no shock waves).",
            commonMistakes = "Signs in Doppler formula: If motion is TOWARDS, the frequency MUST increase (use '+' on numerator, '-' on denominator). Closed organ pipes produce ONLY ODD harmonics (1st, 3rd, 5th... no even harmonics)!",
            pyqFrequency = "High (Alternate Years)",
            quickExample = "Source at 20 m/s approaches stationary observer with f=640 Hz (v=340 m/s): f' = 640 × [340 / (340 - 20)] = 640 × (340/320) = 680 Hz."
        ),
        JeeNeetFormulaCard(
            id = "f_thermo_1",
            category = "Thermodynamics & Waves",
            chapter = "Thermodynamics & Kinetic Theory",
            topic = "First Law, Gas Laws & Adiabatic Expansions",
            keyFormulas = "ΔQ = ΔU + ΔW\nΔU = n · C_v · ΔT\nAdiabatic Law: P · V^γ = constant,  T · V^(γ-1) = constant\nWork in Isothermal: W = n · R · T · ln(V₂ / V₁)",
            derivedRelations = listOf(
                "Work in Adiabatic: W = (P₁V₁ - P₂V₂) / (γ - 1) = n R (T₁ - T₂) / (γ - 1)",
                "Molar Heat Capacities: C_p - C_v = R  (Mayer's relation)",
                "Monoatomic gas: C_v = 3/2 R, C_p = 5/2 R, γ = 5/3 ≈ 1.67",
                "Diatomic gas: C_v = 5/2 R, C_p = 7/2 R, γ = 7/5 = 1.40"
            ),
            variableDescriptions = mapOf(
                "ΔU" to "Internal energy change (J, depends ONLY on temperature!)",
                "ΔW" to "Work done by gas (J)",
                "γ" to "Adiabatic index = C_p / C_v",
                "R" to "8.314 J / (mol K)"
            ),
            textbookNote = "Ideal gas behavior; quasi-static reversible thermodynamic processes.",
            commonMistakes = "ΔU depends ONLY on initial and final temperature: ΔU = n C_v ΔT for ANY process (isochoric, isobaric, isothermal, adiabatic, or arbitrary paths)! In cyclic process, ΔU_cycle = 0, so Q_net = W_net.",
            pyqFrequency = "Very High (Every Year)",
            quickExample = "Monoatomic gas undergoes adiabatic expansion to double its volume (V₂ = 2V₁): T₂ = T₁ · (V₁/V₂)^(γ-1) = T₁ · (1/2)^(2/3) ≈ 0.63 T₁."
        ),
        JeeNeetFormulaCard(
            id = "f_modern_1",
            category = "Modern Physics",
            chapter = "Dual Nature of Matter & Radiation",
            topic = "Photoelectric Effect & De Broglie Hypothesis",
            keyFormulas = "Einstein Photoelectric Equation: E = h·ν = φ₀ + K_max\nK_max = e · V_0 = ½ m · v_max²\nDe Broglie Wavelength: λ = h / p = h / √(2m·E) = h / √(2m·q·V)",
            derivedRelations = listOf(
                "For electron accelerated by V volts: λ = 12.27 / √V  (in Ångström)",
                "For proton accelerated by V volts: λ = 0.286 / √V  (in Ångström)",
                "Work function: φ₀ = h · ν₀ = h·c / λ₀",
                "Photon energy shortcut: E(eV) ≈ 12400 / λ(Å)"
            ),
            variableDescriptions = mapOf(
                "h" to "Planck's constant (6.626 × 10⁻³⁴ J·s)",
                "φ₀" to "Work function of metal surface (eV)",
                "V_0" to "Stopping potential (Volts)",
                "e" to "Electron charge (1.6 × 10⁻¹⁹ C)"
            ),
            textbookNote = "One-to-one photon-electron collision; energy conserved instantaneously.",
            commonMistakes = "Stopping potential V_0 depends ONLY on frequency ν of incident light, NOT on intensity! Intensity determines solely the saturation photocurrent (number of emitted photoelectrons per second).",
            pyqFrequency = "Very High (Every Year)",
            quickExample = "Electron accelerated through potential difference V = 100 V: λ = 12.27 / √100 = 12.27 / 10 = 1.227 Å."
        ),
        JeeNeetFormulaCard(
            id = "f_bohr_1",
            category = "Modern Physics",
            chapter = "Atoms & Hydrogen Spectral Lines",
            topic = "Bohr Postulates & Hydrogen Energy Levels",
            keyFormulas = "Bohr Radius: r_n = 0.529 · (n² / Z)  Å\nOrbital Velocity: v_n = (c / 137) · (Z / n)\nTotal Energy: E_n = -13.6 · (Z² / n²)  eV\nRydberg Formula: 1/λ = R_H · Z² · (1/n₁² - 1/n₂²)",
            derivedRelations = listOf(
                "Quantization of Angular Momentum: L = m·v·r = n · (h / 2π)",
                "Kinetic Energy: K_n = -E_n = +13.6 (Z²/n²) eV",
                "Potential Energy: U_n = 2 · E_n = -27.2 (Z²/n²) eV",
                "Lyman series (UV): n₁ = 1,  Balmer series (Visible): n₁ = 2,  Paschen (IR): n₁ = 3"
            ),
            variableDescriptions = mapOf(
                "n" to "Principal quantum number (n = 1, 2, 3...)",
                "Z" to "Atomic number (Z=1 for H, Z=2 for He⁺, Z=3 for Li²⁺)",
                "R_H" to "Rydberg constant ≈ 1.097 × 10⁷ m⁻¹"
            ),
            textbookNote = "Valid strictly for single-electron (hydrogenic) species: H, He⁺, Li²⁺, Be³⁺.",
            commonMistakes = "Rydberg series spectral region trap: ONLY the Balmer series falls in the VISIBLE spectrum (n₁ = 2). Lyman is in Ultraviolet, and Paschen, Brackett, Pfund are strictly in Infrared!",
            pyqFrequency = "Very High (Every Year)",
            quickExample = "First excitation energy of Hydrogen (n=1 to n=2): ΔE = -3.4 eV - (-13.6 eV) = 10.2 eV. Shortest Lyman wavelength: 1/λ = R_H(1/1² - 0) ⇒ λ ≈ 912 Å."
        ),
        JeeNeetFormulaCard(
            id = "f_nuclear_1",
            category = "Modern Physics",
            chapter = "Nuclei & Radioactive Decay",
            topic = "Nuclear Size, Binding Energy & Radioactive Decay",
            keyFormulas = "Nuclear Radius: R = R₀ · A^(1/3)  (where R₀ ≈ 1.2 fm)\nMass Defect: Δm = [Z·m_p + (A - Z)·m_n] - M_nucleus\nBinding Energy: BE = Δm · 931.5 MeV\nDecay Law: N(t) = N₀ · e^(-λ · t)",
            derivedRelations = listOf(
                "Half-Life: T_1/2 = ln(2) / λ ≈ 0.693 / λ",
                "Mean Life: τ = 1 / λ = 1.44 · T_1/2",
                "Activity: A(t) = -dN/dt = λ · N(t)",
                "Fraction remaining after n half-lives: N/N₀ = (½)^n"
            ),
            variableDescriptions = mapOf(
                "A" to "Mass number (total nucleons)",
                "Z" to "Atomic number (protons)",
                "λ" to "Disintegration constant (s⁻¹)",
                "1 fm" to "10⁻¹⁵ meter"
            ),
            textbookNote = "Radioactive decay is purely random and spontaneous; rate is uninfluenced by temperature, pressure, or chemical state.",
            commonMistakes = "Nuclear density is CONSTANT for all nuclei: ρ = mass/volume ∝ A / (A^(1/3))³ = constant ≈ 2.3 × 10¹⁷ kg/m³! Aluminium and Uranium have virtually the SAME nuclear density.",
            pyqFrequency = "High (Alternate Years)",
            quickExample = "After 3 half-lives: fraction remaining is (1/2)³ = 1/8 = 12.5%, and percentage decayed is 87.5%."
        )
    )

    /**
     * Five explainers with ids prefixed c_, written in romanized Hindi mixed with English. Unlike
     * the other two types, ConceptExplainer is built with snake_case parameter names such as
     * class_section, real_life_analogy, student_mistake and pop_quiz. Each pop_quiz holds both the
     * question and its answer in one string. Four entries put the answer after 'Ans:'. The
     * c_friction entry instead gives a 'Student error:' and then the answer after 'Correct
     * Answer:', so splitting on a single marker does not fit every entry. class_section is free
     * text naming the class and exams, for example 'Class 11, JEE & NEET'.
     */
    val conceptsDecoded = listOf(
        ConceptExplainer(
            id = "c_sign_convention",
            title = "Sign Convention in Ray Optics (Light)",
            class_section = "Class 12 & NEET",
            decodification = "Pole / Optical Center ko Origin (0,0) maano. Incident Light Ray jis taraf ja rahi hai, wo direction POSITIVE (+) hogi, aur opposite direction NEGATIVE (-). Principal axis ke upar Positive (+), neeche Negative (-).",
            real_life_analogy = "Jaise torch ki light saamne ja rahi hai, to light ki disha me napne par sab distance positive honge, torch ke peeche sab negative.",
            student_mistake = "Real Object hamesha lens ke saamne hota hai, isliye Object distance 'u' 99% questions me NEGATIVE liya jata hai (u < 0).",
            pop_quiz = "Convex lens me virtual image kab banti hai? Ans: Jab object Focus aur Optical center ke beech ho (u < f). Tab 'v' bhi negative aur magnification m > +1 hota hai."
        ),
        ConceptExplainer(
            id = "c_kirchhoff",
            title = "Kirchhoff's Loop Law (KVL) bina mistake lagane ka tarika",
            class_section = "Class 12 & JEE Main",
            decodification = "Kisi band circuit (loop) me ghumte waqt: agar aap CURRENT ki disha me resistor se guzar rahe hain to potential ghatega (-IR). Agar current ke ulta chal rahe hain to badhega (+IR). Battery me negative plate se positive plate par jane par hamesha (+E) likho.",
            real_life_analogy = "Jaise pahad par chadhne par potential energy badhti hai (+), aur dhalan par utarne par kam hoti hai (-).",
            student_mistake = "Loop me ghumne ki ek direction chun lo (Clockwise). Ek kone se shuru karo aur wapis usi kone par aakar = 0 likh do. Sign kabhi galat nahi hoga!",
            pop_quiz = "Wheatstone Bridge me galvanometer se current kab zero hota hai? Ans: Jab opposite arms ka ratio barabar ho: P / Q = R / S."
        ),
        ConceptExplainer(
            id = "c_friction",
            title = "Static vs Kinetic Friction (Chhalawa Concept)",
            class_section = "Class 11 & JEE",
            decodification = "Static friction ek Gidarh (cunning) force hai — ye tab tak utna hi lagta hai jitna aap dhakka de rahe hain! Agar aapne 2N lagaya to static friction bhi 2N hoga, 5N lagaya to 5N. Maximum limit μ_s · N hoti hai. Jaise hi motion shuru ho gaya, friction achanak gir kar constant Kinetic friction (μ_k · N) ho jata hai.",
            real_life_analogy = "Bhari almirah ko khiskane me shuru me bahut jor lagta hai, lekin ek baar chal padi to aasan ho jata hai kyonki μ_k < μ_s hota hai.",
            student_mistake = "Question padhte hi pehle Limiting Friction f_lim = μ_s · N nikalo. Agar applied force < f_lim hai to acceleration a = 0 hoga aur friction = applied force!",
            pop_quiz = "Block on rough horizontal surface with F < f_lim: What is friction force? Student error: μ_s·N. Correct Answer: Exact applied force F!"
        ),
        ConceptExplainer(
            id = "c_centrifugal",
            title = "Centripetal vs Centrifugal Force (Real ya Fake?)",
            class_section = "Class 11, JEE & NEET",
            decodification = "Centripetal force koi naya force nahi hai — ye sirf ek naam hai jo Tension, Gravity ya Friction ko milta hai jab wo kisi cheez ko circle me ghumate hain (Center ki taraf m v² / r). Centrifugal force ek 'Pseudo Force' (chhadm bal) hai jo sirf tab dikhta hai jab aap khud ghumti hui cheez ke upar baithe ho!",
            real_life_analogy = "Car jab sharp right turn leti hai, to car me baithe logo ko left taraf jhatka lagta hai — ye Centrifugal pseudo force hai kyonki aapka frame of reference ghum raha hai.",
            student_mistake = "Agar Ground frame se solve kar rahe ho: kabhi Centrifugal mat lagao! Sirf F_net = m v² / r karo. Rotating frame me ho to bahar ki taraf m v² / r pseudo force lagao.",
            pop_quiz = "Death Well (Maut Ka Kuan) me rider girta kyon nahi? Ans: Normal force center ki taraf centripetal deta hai: N = m v² / r, aur upward friction weight ko balance karta hai: f_s = μ N = m g."
        ),
        ConceptExplainer(
            id = "c_doppler",
            title = "Doppler Effect: Frequency kab badhegi kab ghategi?",
            class_section = "Class 11 & NEET",
            decodification = "Jab Source aur Observer ek doosre ke PAAS aate hain (approaching), to sunai dene wali frequency hamesha BADHEGI (f' > f). Jab ek doosre se DOOR jate hain (receding), to frequency hamesha GHATEGI (f' < f).",
            real_life_analogy = "Ambulance ya train ka siren jab aapke paas aata hai to teekha (high pitch) lagta hai, aur door jate waqt aawaz bhaari aur dheemi lagti hai.",
            student_mistake = "Shortcut formula: f' = f · (v ± v_o) / (v ∓ v_s). Paas aane par frequency badhani hai, to upar '+' aur neeche '-' use karo!",
            pop_quiz = "Train moves towards observer at v/10. What is observed frequency? Ans: f' = f · [v / (v - v/10)] = f · (10/9) = 1.11 f (11% increase)."
        )
    )
}
