/*
 * Holds fixed study reference data in memory: a list of chemical element records and a list of
 * formula cards for Mathematics, Physics and Chemistry. Nothing is loaded, computed or fetched
 * here. Both lists are written out as literals and built when the object is first used. After
 * that, callers read them directly. Changing the content means editing these entries. The element
 * records take their constructor arguments by position, while the formula cards use named
 * arguments, so only the first list depends on argument order.
 */
package com.dorvefen.app.model

/**
 * As a Kotlin object it has exactly one instance. The JVM initializes it once, on first access,
 * under its class-initialization lock, so both lists are fully built before any thread can read
 * them, and every caller shares the same two list instances. The lists are exposed as read-only
 * List values with no setter, so callers cannot add, remove or replace entries through this
 * object.
 */
object StudyRepository {

    /**
     * Each entry passes twelve positional arguments, so their order must match the PeriodicElement
     * constructor exactly; swapping two values of the same type, such as two Doubles, still
     * compiles and silently corrupts the data. The list holds 36 entries sorted by the first
     * number: 1 through 30 in sequence, then 35, 47, 53, 79, 80 and 92. Code that reads an entry
     * by list index therefore cannot assume index + 1 equals that number past 30. The eleventh
     * argument is null for He, Ne and Ar, so its parameter must be nullable. The eighth is text
     * ("Ancient" or four digits), not a number.
     */
    val periodicElements = listOf(
        PeriodicElement(
            1, "H", "Hydrogen", ElementCategory.NONMETAL,
            1.008, "1s¹", "Gas", "1766",
            "The lightest and most abundant chemical element in the universe, powering stars through nuclear fusion.",
            1, 1, 2.20, 0.08988
        ),
        PeriodicElement(
            2, "He", "Helium", ElementCategory.NOBLE_GAS,
            4.0026, "1s²", "Gas", "1868",
            "Colorless, odorless, inert monatomic noble gas, second lightest in the universe.",
            18, 1, null, 0.1786
        ),
        PeriodicElement(
            3, "Li", "Lithium", ElementCategory.ALKALI_METAL,
            6.94, "[He] 2s¹", "Solid", "1817",
            "Soft, silvery-white alkali metal. Used extensively in modern rechargeable batteries.",
            1, 2, 0.98, 0.534
        ),
        PeriodicElement(
            4, "Be", "Beryllium", ElementCategory.ALKALINE_EARTH,
            9.0122, "[He] 2s²", "Solid", "1798",
            "Relatively rare metal in the universe, creates vibrant emerald and aquamarine gemstones.",
            2, 2, 1.57, 1.85
        ),
        PeriodicElement(
            5, "B", "Boron", ElementCategory.METALLOID,
            10.81, "[He] 2s² 2p¹", "Solid", "1808",
            "Low-abundance metalloid used in heat-resistant borosilicate glassware and semiconductors.",
            13, 2, 2.04, 2.34
        ),
        PeriodicElement(
            6, "C", "Carbon", ElementCategory.NONMETAL,
            12.011, "[He] 2s² 2p²", "Solid", "Ancient",
            "Basis of all known organic life on Earth, forming diamonds, graphite, and graphene.",
            14, 2, 2.55, 2.267
        ),
        PeriodicElement(
            7, "N", "Nitrogen", ElementCategory.NONMETAL,
            14.007, "[He] 2s² 2p³", "Gas", "1772",
            "Constitutes about 78% of Earth's atmosphere; crucial component of amino acids and DNA.",
            15, 2, 3.04, 1.251
        ),
        PeriodicElement(
            8, "O", "Oxygen", ElementCategory.NONMETAL,
            15.999, "[He] 2s² 2p⁴", "Gas", "1774",
            "Highly reactive nonmetal, supports combustion and essential for animal cellular respiration.",
            16, 2, 3.44, 1.429
        ),
        PeriodicElement(
            9, "F", "Fluorine", ElementCategory.HALOGEN,
            18.998, "[He] 2s² 2p⁵", "Gas", "1886",
            "Extremely reactive toxic halogen; highest electronegativity of all elements.",
            17, 2, 3.98, 1.696
        ),
        PeriodicElement(
            10, "Ne", "Neon", ElementCategory.NOBLE_GAS,
            20.180, "[He] 2s² 2p⁶", "Gas", "1898",
            "Noble gas that emits an unmistakable reddish-orange glow in high-voltage electric discharge.",
            18, 2, null, 0.9002
        ),
        PeriodicElement(
            11, "Na", "Sodium", ElementCategory.ALKALI_METAL,
            22.990, "[Ne] 3s¹", "Solid", "1807",
            "Soft silvery alkali metal reacting vigorously with water. Forms table salt (NaCl).",
            1, 3, 0.93, 0.968
        ),
        PeriodicElement(
            12, "Mg", "Magnesium", ElementCategory.ALKALINE_EARTH,
            24.305, "[Ne] 3s²", "Solid", "1755",
            "Shiny gray solid, central atom in chlorophyll molecules that powers plant photosynthesis.",
            2, 3, 1.31, 1.738
        ),
        PeriodicElement(
            13, "Al", "Aluminium", ElementCategory.POST_TRANSITION,
            26.982, "[Ne] 3s² 3p¹", "Solid", "1825",
            "Lightweight, corrosion-resistant metal used widely in aircraft, construction, and electronics.",
            13, 3, 1.61, 2.700
        ),
        PeriodicElement(
            14, "Si", "Silicon", ElementCategory.METALLOID,
            28.085, "[Ne] 3s² 3p²", "Solid", "1824",
            "The heart of modern computing, transistors, computer microchips, and photovoltaic solar cells.",
            14, 3, 1.90, 2.329
        ),
        PeriodicElement(
            15, "P", "Phosphorus", ElementCategory.NONMETAL,
            30.974, "[Ne] 3s² 3p³", "Solid", "1669",
            "Essential for biological energy storage (ATP), cell membranes, and DNA backbones.",
            15, 3, 2.19, 1.823
        ),
        PeriodicElement(
            16, "S", "Sulfur", ElementCategory.NONMETAL,
            32.06, "[Ne] 3s² 3p⁴", "Solid", "Ancient",
            "Bright yellow crystalline solid found around volcanoes, essential for synthesis of amino acids.",
            16, 3, 2.58, 2.07
        ),
        PeriodicElement(
            17, "Cl", "Chlorine", ElementCategory.HALOGEN,
            35.45, "[Ne] 3s² 3p⁵", "Gas", "1774",
            "Yellow-green gas, powerful disinfectant and oxidizer used in municipal water purification.",
            17, 3, 3.16, 3.2
        ),
        PeriodicElement(
            18, "Ar", "Argon", ElementCategory.NOBLE_GAS,
            39.948, "[Ne] 3s² 3p⁶", "Gas", "1894",
            "Third-most abundant atmospheric gas, provides inert shielding for welding and incandescent bulbs.",
            18, 3, null, 1.784
        ),
        PeriodicElement(
            19, "K", "Potassium", ElementCategory.ALKALI_METAL,
            39.098, "[Ar] 4s¹", "Solid", "1807",
            "Vital electrolyte for nervous system signaling, muscle contraction, and fluid balance in humans.",
            1, 4, 0.82, 0.89
        ),
        PeriodicElement(
            20, "Ca", "Calcium", ElementCategory.ALKALINE_EARTH,
            40.078, "[Ar] 4s²", "Solid", "1808",
            "Major component of teeth, bone minerals, seashells, limestone, and architectural cement.",
            2, 4, 1.00, 1.55
        ),
        PeriodicElement(
            21, "Sc", "Scandium", ElementCategory.TRANSITION_METAL,
            44.956, "[Ar] 3d¹ 4s²", "Solid", "1879",
            "Light transition metal used in aerospace alloys and high-intensity stadium halide lamps.",
            3, 4, 1.36, 2.985
        ),
        PeriodicElement(
            22, "Ti", "Titanium", ElementCategory.TRANSITION_METAL,
            47.867, "[Ar] 3d² 4s²", "Solid", "1791",
            "Incredible strength-to-weight ratio and corrosion resistance, used in fighter jets and implants.",
            4, 4, 1.54, 4.506
        ),
        PeriodicElement(
            23, "V", "Vanadium", ElementCategory.TRANSITION_METAL,
            50.942, "[Ar] 3d³ 4s²", "Solid", "1801",
            "Hard ductile transition metal; improves toughness in surgical tools and spring steel.",
            5, 4, 1.63, 6.110
        ),
        PeriodicElement(
            24, "Cr", "Chromium", ElementCategory.TRANSITION_METAL,
            51.996, "[Ar] 3d⁵ 4s¹", "Solid", "1797",
            "Lustrous, hard metal that prevents rusting in stainless steel and chrome plating.",
            6, 4, 1.66, 7.150
        ),
        PeriodicElement(
            25, "Mn", "Manganese", ElementCategory.TRANSITION_METAL,
            54.938, "[Ar] 3d⁵ 4s²", "Solid", "1774",
            "Essential industrial metal for steelmaking; also a vital trace mineral in human enzymes.",
            7, 4, 1.55, 7.210
        ),
        PeriodicElement(
            26, "Fe", "Iron", ElementCategory.TRANSITION_METAL,
            55.845, "[Ar] 3d⁶ 4s²", "Solid", "Ancient",
            "Most common element by mass on Earth; builds Earth's outer core and oxygen-carrying hemoglobin.",
            8, 4, 1.83, 7.874
        ),
        PeriodicElement(
            27, "Co", "Cobalt", ElementCategory.TRANSITION_METAL,
            58.933, "[Ar] 3d⁷ 4s²", "Solid", "1735",
            "Ferromagnetic metal used in superalloys, blue ceramic pigments, and EV lithium batteries.",
            9, 4, 1.88, 8.900
        ),
        PeriodicElement(
            28, "Ni", "Nickel", ElementCategory.TRANSITION_METAL,
            58.693, "[Ar] 3d⁸ 4s²", "Solid", "1751",
            "Silvery-white lustrous metal; crucial for stainless steel, coins, and rechargeable batteries.",
            10, 4, 1.91, 8.908
        ),
        PeriodicElement(
            29, "Cu", "Copper", ElementCategory.TRANSITION_METAL,
            63.546, "[Ar] 3d¹⁰ 4s¹", "Solid", "Ancient",
            "High electrical and thermal conductivity; fundamental to power grids, electronics, and motors.",
            11, 4, 1.90, 8.960
        ),
        PeriodicElement(
            30, "Zn", "Zinc", ElementCategory.TRANSITION_METAL,
            65.380, "[Ar] 3d¹⁰ 4s²", "Solid", "Ancient",
            "Used in galvanization to protect iron; indispensable trace nutrient for the human immune system.",
            12, 4, 1.65, 7.140
        ),
        PeriodicElement(
            35, "Br", "Bromine", ElementCategory.HALOGEN,
            79.904, "[Ar] 3d¹⁰ 4s² 4p⁵", "Liquid", "1826",
            "Fuming reddish-brown liquid at room temperature; used in flame retardants and water purification.",
            17, 4, 2.96, 3.1028
        ),
        PeriodicElement(
            47, "Ag", "Silver", ElementCategory.TRANSITION_METAL,
            107.87, "[Kr] 4d¹⁰ 5s¹", "Solid", "Ancient",
            "Highest electrical conductivity, thermal conductivity, and reflectivity of any known metal.",
            11, 5, 1.93, 10.49
        ),
        PeriodicElement(
            53, "I", "Iodine", ElementCategory.HALOGEN,
            126.9, "[Kr] 4d¹⁰ 5s² 5p⁵", "Solid", "1811",
            "Deep violet-dark crystal that sublimes easily; essential for human thyroid hormone production.",
            17, 5, 2.66, 4.933
        ),
        PeriodicElement(
            79, "Au", "Gold", ElementCategory.TRANSITION_METAL,
            196.97, "[Xe] 4f¹⁴ 5d¹⁰ 6s¹", "Solid", "Ancient",
            "Dense, malleable precious metal that does not tarnish; prized in jewelry, monetary reserves, and space probes.",
            11, 6, 2.54, 19.300
        ),
        PeriodicElement(
            80, "Hg", "Mercury", ElementCategory.TRANSITION_METAL,
            200.59, "[Xe] 4f¹⁴ 5d¹⁰ 6s²", "Liquid", "Ancient",
            "Only metallic element liquid at standard temperature and pressure ('quicksilver').",
            12, 6, 2.00, 13.534
        ),
        PeriodicElement(
            92, "U", "Uranium", ElementCategory.ACTINIDE,
            238.03, "[Rn] 5f³ 6d¹ 7s²", "Solid", "1789",
            "Radioactive actinide metal whose isotope U-235 fuels commercial nuclear power reactors.",
            99, 7, 1.38, 19.1
        )
    )

    /**
     * Fourteen cards, grouped by subject in order: six Mathematics, four Physics, four Chemistry.
     * Each id starts with m_, p_ or c_ to match its subject, and no two ids repeat. Subject and
     * syllabusTag are free strings ("Class 6-8", "Class 9-10", "Class 11-12", "JEE & NEET"), so
     * any filter has to match their exact spelling, spacing and ampersand. In equation, "\n"
     * splits lines and " | " joins two formulas on one line. mapOf keeps insertion order, so
     * variablesGuide lists variables as written; a repeated key would keep only its last value.
     * workedExample is plain text, and nothing in the code checks its arithmetic.
     */
    val formulas = listOf(
        FormulaItem(
            id = "m_quad_1",
            subject = "Mathematics",
            syllabusTag = "Class 9-10",
            topic = "Quadratic Equations",
            title = "Quadratic Formula (Shreedharacharya Rule)",
            equation = "x = (-b ± √(b² - 4ac)) / (2a)",
            description = "Finds both real and complex roots of any standard quadratic equation ax² + bx + c = 0.",
            variablesGuide = mapOf(
                "a" to "Coefficient of x² (a ≠ 0)",
                "b" to "Coefficient of x",
                "c" to "Constant term",
                "D = b² - 4ac" to "Discriminant"
            ),
            workedExample = "For 2x² - 4x - 6 = 0: a=2, b=-4, c=-6. D = 16 - 4(2)(-6) = 64. x = (4 ± 8)/4 ⇒ x = 3, -1."
        ),
        FormulaItem(
            id = "m_ap_1",
            subject = "Mathematics",
            syllabusTag = "Class 9-10",
            topic = "Arithmetic Progression (AP)",
            title = "nth Term and Sum of AP",
            equation = "a_n = a + (n - 1)d  |  S_n = (n/2)[2a + (n - 1)d]",
            description = "Calculates any nth term in an arithmetic sequence and the sum of the first n terms.",
            variablesGuide = mapOf(
                "a" to "First term",
                "d" to "Common difference",
                "n" to "Number of terms",
                "S_n" to "Sum of n terms"
            ),
            workedExample = "If a=3, d=4, n=10: a_10 = 3 + 9(4) = 39. S_10 = 5[6 + 36] = 210."
        ),
        FormulaItem(
            id = "m_trig_1",
            subject = "Mathematics",
            syllabusTag = "Class 11-12",
            topic = "Trigonometric Identities",
            title = "Pythagorean & Double Angle Identities",
            equation = "sin²θ + cos²θ = 1\nsin(2θ) = 2sinθcosθ\ncos(2θ) = cos²θ - sin²θ = 2cos²θ - 1 = 1 - 2sin²θ",
            description = "Core trigonometric relations used extensively in calculus, geometry, and harmonic wave mechanics.",
            variablesGuide = mapOf("θ" to "Angle in radians or degrees"),
            workedExample = "If sinθ = 3/5 (θ in 1st quadrant), then cosθ = 4/5. sin(2θ) = 2(3/5)(4/5) = 24/25."
        ),
        FormulaItem(
            id = "m_calc_1",
            subject = "Mathematics",
            syllabusTag = "Class 11-12",
            topic = "Differential Calculus",
            title = "Fundamental Derivatives & Chain Rule",
            equation = "d/dx[xⁿ] = n·xⁿ⁻¹\nd/dx[sin x] = cos x  |  d/dx[eˣ] = eˣ  |  d/dx[ln x] = 1/x\nd/dx[f(g(x))] = f'(g(x)) · g'(x)",
            description = "Measures the instantaneous rate of change of a function with respect to its variable.",
            variablesGuide = mapOf("f'(x)" to "First derivative", "n" to "Any real exponent"),
            workedExample = "d/dx[sin(x³)] = cos(x³) · 3x² = 3x² cos(x³)."
        ),
        FormulaItem(
            id = "m_jee_matrix",
            subject = "Mathematics",
            syllabusTag = "JEE & NEET",
            topic = "Matrices & Determinants",
            title = "Matrix Inverse & Cramer's Rule",
            equation = "A⁻¹ = (1 / |A|) · adj(A)\n|adj(A)| = |A|ⁿ⁻¹  for n×n matrix\nA · adj(A) = |A| · I",
            description = "Standard matrix inversion property critical for solving systems of linear equations in JEE Advanced.",
            variablesGuide = mapOf(
                "|A|" to "Determinant of Matrix A (must be ≠ 0)",
                "adj(A)" to "Adjoint matrix",
                "I" to "Identity Matrix"
            ),
            workedExample = "If |A| = 4 for a 3×3 matrix, |adj(A)| = 4³⁻¹ = 4² = 16."
        ),
        FormulaItem(
            id = "m_basic_area",
            subject = "Mathematics",
            syllabusTag = "Class 6-8",
            topic = "Geometry & Mensuration",
            title = "Areas & Perimeters of Basic Shapes",
            equation = "Circle: Area = πr², Circumference = 2πr\nTriangle: Area = ½ × Base × Height\nCylinder: Vol = πr²h, Total Surface Area = 2πr(r + h)",
            description = "Foundational mensuration formulas tested across CBSE and all State Board curricula.",
            variablesGuide = mapOf(
                "r" to "Radius",
                "h" to "Height",
                "π" to "Constant ≈ 3.14159 or 22/7"
            ),
            workedExample = "Circle with r=7 cm: Area = 22/7 × 7 × 7 = 154 cm²."
        ),
        FormulaItem(
            id = "p_motion_1",
            subject = "Physics",
            syllabusTag = "Class 9-10",
            topic = "Kinematics & Laws of Motion",
            title = "Equations of Uniformly Accelerated Motion",
            equation = "v = u + at\ns = ut + ½at²\nv² = u² + 2as",
            description = "Relates displacement, velocity, constant acceleration, and time elapsed.",
            variablesGuide = mapOf(
                "u" to "Initial velocity (m/s)",
                "v" to "Final velocity (m/s)",
                "a" to "Acceleration (m/s²)",
                "s" to "Displacement (m)",
                "t" to "Time (s)"
            ),
            workedExample = "A car starts from rest (u=0) with a=3 m/s² for t=4s: v = 0 + 3(4) = 12 m/s. s = ½(3)(16) = 24 m."
        ),
        FormulaItem(
            id = "p_grav_1",
            subject = "Physics",
            syllabusTag = "Class 11-12",
            topic = "Gravitation",
            title = "Universal Law of Gravitation & Orbital Velocity",
            equation = "F = G · (m₁ · m₂) / r²\nv_orbital = √(GM / r)\nv_escape = √(2GM / R) = √(2gR)",
            description = "Describes gravitational mutual attraction between massive bodies and satellite motion.",
            variablesGuide = mapOf(
                "G" to "Gravitational Constant (6.674×10⁻¹¹ N m²/kg²)",
                "M, m" to "Masses (kg)",
                "r" to "Separation distance (m)",
                "v_escape (Earth)" to "≈ 11.2 km/s"
            ),
            workedExample = "On Earth's surface: v_esc = √(2 × 9.8 × 6.4×10⁶) ≈ 11.2 km/s."
        ),
        FormulaItem(
            id = "p_elect_1",
            subject = "Physics",
            syllabusTag = "Class 11-12",
            topic = "Electrostatics & Current",
            title = "Coulomb's Law & Ohm's Law",
            equation = "F = (1 / 4πε₀) · (|q₁ q₂| / r²)\nV = I · R  |  Power P = V · I = I²R = V²/R",
            description = "Electric electrostatic force between point charges and electrical conduction relationships.",
            variablesGuide = mapOf(
                "1/4πε₀" to "9 × 10⁹ N m²/C²",
                "q" to "Charge in Coulombs (C)",
                "V" to "Voltage (Volts)",
                "I" to "Current (Amperes)",
                "R" to "Resistance (Ohms)"
            ),
            workedExample = "If V=220V, R=44Ω: Current I = 220/44 = 5 A. Power P = 220 × 5 = 1100 Watts."
        ),
        FormulaItem(
            id = "p_jee_optics",
            subject = "Physics",
            syllabusTag = "JEE & NEET",
            topic = "Ray Optics & Optical Instruments",
            title = "Lens Maker's Formula & Snell's Law",
            equation = "1/f = (μ - 1) · (1/R₁ - 1/R₂)\n1/f = 1/v - 1/u  (Thin Lens Equation)\nμ₁ · sin(i) = μ₂ · sin(r)  (Snell's Law)",
            description = "Fundamental equations for refractions, curved lenses, focal lengths, and prism dispersion.",
            variablesGuide = mapOf(
                "f" to "Focal length",
                "μ" to "Refractive index",
                "R₁, R₂" to "Radii of curvature",
                "u" to "Object distance",
                "v" to "Image distance"
            ),
            workedExample = "Equiconvex glass lens (μ=1.5, R₁=20cm, R₂=-20cm): 1/f = (1.5-1)(1/20 - (-1/20)) = 0.5(2/20) = 1/20 ⇒ f = 20 cm."
        ),
        FormulaItem(
            id = "c_gas_1",
            subject = "Chemistry",
            syllabusTag = "Class 11-12",
            topic = "States of Matter & Thermodynamics",
            title = "Ideal Gas Law & Real Gas Equation (van der Waals)",
            equation = "P · V = n · R · T\n(P + an²/V²) · (V - nb) = nRT",
            description = "Models behavior of gases under varying pressure, temperature, volume, and molar quantity.",
            variablesGuide = mapOf(
                "P" to "Pressure (atm or Pa)",
                "V" to "Volume (L)",
                "n" to "Number of moles",
                "R" to "0.0821 L atm / (mol K)",
                "T" to "Absolute Temp (Kelvin)"
            ),
            workedExample = "1 mole of ideal gas at STP (P=1 atm, T=273.15 K): V = (1 × 0.0821 × 273.15)/1 = 22.4 Liters."
        ),
        FormulaItem(
            id = "c_sol_1",
            subject = "Chemistry",
            syllabusTag = "Class 11-12",
            topic = "Solutions & Colligative Properties",
            title = "Raoult's Law & Molarity / Molality",
            equation = "Molarity (M) = Moles of solute / Liters of solution\nΔT_b = i · K_b · m  (Elevation in Boiling Point)\nΔT_f = i · K_f · m  (Depression in Freezing Point)\nπ = i · C · R · T  (Osmotic Pressure)",
            description = "Key physical chemistry formulas defining concentrations and colligative properties.",
            variablesGuide = mapOf(
                "i" to "Van 't Hoff factor",
                "K_b" to "Molal boiling point elevation constant",
                "m" to "Molality"
            ),
            workedExample = "For glucose in water, i=1. For NaCl in water, i≈2 (dissociates into Na⁺ + Cl⁻)."
        ),
        FormulaItem(
            id = "c_jee_electrochem",
            subject = "Chemistry",
            syllabusTag = "JEE & NEET",
            topic = "Electrochemistry",
            title = "Nernst Equation & Gibbs Free Energy",
            equation = "E_cell = E°_cell - (0.0591 / n) · log₁₀(Q)  at 298 K\nΔG° = -n · F · E°_cell\nΔG° = -2.303 · R · T · log₁₀(K_eq)",
            description = "Determines non-standard cell potential and thermodynamic spontaneity in electrochemical cells.",
            variablesGuide = mapOf(
                "E°_cell" to "Standard reduction potential",
                "n" to "Moles of electrons transferred",
                "F" to "Faraday constant (96500 C/mol)",
                "Q" to "Reaction quotient"
            ),
            workedExample = "If E°_cell > 0, then ΔG° < 0, signifying that the redox cell reaction is spontaneous."
        ),
        FormulaItem(
            id = "c_chem_eq",
            subject = "Chemistry",
            syllabusTag = "Class 9-10",
            topic = "Chemical Reactions & Equations",
            title = "Important Reaction Mechanisms & Types",
            equation = "Combustion: CH₄ + 2O₂ → CO₂ + 2H₂O + Heat\nNeutralization: HCl + NaOH → NaCl + H₂O\nPhotosynthesis: 6CO₂ + 6H₂O + Sunlight → C₆H₁₂O₆ + 6O₂",
            description = "Fundamental chemical balancing equations required for board examinations.",
            variablesGuide = mapOf(
                "Reactants" to "Substances on left side",
                "Products" to "Substances formed on right side"
            ),
            workedExample = "Rusting of iron: 4Fe + 3O₂ + xH₂O → 2Fe₂O₃·xH₂O (Hydrated iron(III) oxide)."
        )
    )
}
