/*
 * Holds fixed tables of int resource ids, one public static final array per group, together with
 * int constants that serve as positions in those arrays. A position i selects element i of
 * whatever array it is paired with, so it is in range only when that array has more than i
 * entries. Every array lists its ids in ascending order, and several arrays repeat ids that also
 * appear in others.
 */
package org.syvarel.hybridx;

// Styleable attribute arrays and the attribute indices into them.
public final class StyleableIds {
    /**
     * Has 29 entries, indices 0 to 28. The ids 2130903103, 2130903104, 2130903291, 2130903565 and
     * 2130903606 also appear in styleableE.
     */
    public static final int[] styleableA = {2130903103, 2130903104, 2130903105, 2130903157, 2130903158, 2130903159,
            2130903160, 2130903161, 2130903162, 2130903207, 2130903223, 2130903224, 2130903248, 2130903291,
            2130903292, 2130903293, 2130903294, 2130903295, 2130903300, 2130903303, 2130903387, 2130903416,
            2130903450, 2130903453, 2130903454, 2130903562, 2130903565, 2130903597, 2130903606};

    /**
     * Has a single entry, so only index 0 is valid; the same id is also index 0 of styleableK1 and
     * styleableQ0.
     */
    public static final int[] styleableB = {16842931};

    public static final int[] styleableC = {16843071};

    /**
     * Holds no entries, so every position constant, even 0, falls outside it and would raise
     * ArrayIndexOutOfBoundsException if used on it.
     */
    public static final int[] styleableD = {};

    /**
     * Has six entries. 2130903103 and 2130903104 sit at indices 0 and 1 both here and in
     * styleableA, but 2130903291 is index 3 here and index 13 there, so one position does not name
     * the same id in both arrays.
     */
    public static final int[] styleableE = {
            2130903103,
            2130903104,
            2130903134,
            2130903291,
            2130903565,
            2130903606
    };

    public static final int[] styleableF = {
            2130903249,
            2130903301
    };

    public static final int[] styleableG = {
            16842994,
            2130903122,
            2130903123,
            2130903376,
            2130903377,
            2130903413,
            2130903480,
            2130903481
    };

    /**
     * Has six entries, identical in value and order to styleableL2, so any index gives the same id
     * in either array.
     */
    public static final int[] styleableH = {
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533
    };

    /**
     * 16843161 is index 1 here but index 0 in styleableJ and styleableM2, so no single position
     * constant reaches it in all three arrays.
     */
    public static final int[] styleableI = {
            16842960,
            16843161
    };

    public static final int[] styleableJ = {
            16843161,
            16843849,
            16843850,
            16843851
    };

    public static final int[] styleableK = {
            16843033,
            2130903490,
            2130903595,
            2130903596
    };

    public static final int[] styleableL = {
            16843074,
            2130903592,
            2130903593,
            2130903594
    };

    public static final int[] styleableM = {
            16842804,
            16843117,
            16843118,
            16843119,
            16843120,
            16843666,
            16843667
    };

    /**
     * Has 21 entries, indices 0 to 20. It shares 2130903276, 2130903286, 2130903575 and 2130903586
     * with styleableO2, at indices 15, 16, 19 and 20 here but at 12 to 15 there.
     */
    public static final int[] styleableN = {
            16842804,
            2130903097,
            2130903098,
            2130903099,
            2130903100,
            2130903101,
            2130903232,
            2130903233,
            2130903234,
            2130903235,
            2130903237,
            2130903238,
            2130903239,
            2130903240,
            2130903255,
            2130903276,
            2130903286,
            2130903306,
            2130903371,
            2130903575,
            2130903586
    };

    /**
     * Has 127 entries, indices 0 to 126, making it by far the largest table. It is one of just
     * three arrays with at least 32 entries, together with styleableR0 and styleableV1.
     */
    public static final int[] styleableO = {16842839, 16842926, 2130903046, 2130903047, 2130903048, 2130903049,
            2130903050, 2130903051, 2130903052, 2130903053, 2130903054, 2130903055, 2130903056, 2130903057,
            2130903058, 2130903060, 2130903061, 2130903062, 2130903063, 2130903064, 2130903065, 2130903066,
            2130903067, 2130903068, 2130903069, 2130903070, 2130903071, 2130903072, 2130903073, 2130903074,
            2130903075, 2130903076, 2130903077, 2130903078, 2130903081, 2130903082, 2130903083, 2130903084,
            2130903085, 2130903096, 2130903113, 2130903115, 2130903116, 2130903117, 2130903118, 2130903119,
            2130903124, 2130903125, 2130903129, 2130903130, 2130903138, 2130903139, 2130903140, 2130903141,
            2130903142, 2130903143, 2130903144, 2130903145, 2130903146, 2130903147, 2130903164, 2130903219,
            2130903220, 2130903221, 2130903225, 2130903227, 2130903242, 2130903243, 2130903245, 2130903246,
            2130903247, 2130903293, 2130903299, 2130903372, 2130903373, 2130903374, 2130903375, 2130903378,
            2130903379, 2130903380, 2130903381, 2130903382, 2130903383, 2130903384, 2130903385, 2130903386,
            2130903437, 2130903438, 2130903439, 2130903449, 2130903451, 2130903457, 2130903458, 2130903459,
            2130903460, 2130903472, 2130903473, 2130903474, 2130903475, 2130903487, 2130903488, 2130903569,
            2130903576, 2130903577, 2130903578, 2130903579, 2130903580, 2130903581, 2130903582, 2130903583,
            2130903584, 2130903585, 2130903607, 2130903608, 2130903609, 2130903610, 2130903627, 2130903636,
            2130903637, 2130903638, 2130903639, 2130903640, 2130903641, 2130903642, 2130903643, 2130903644,
            2130903645};

    /**
     * Has three entries; 2130903493 at index 1 is also index 1 of styleableY and styleableR.
     */
    public static final int[] styleableP = {
            2130903492,
            2130903493,
            2130903540
    };

    /**
     * Has three entries; its ids 2130903491 and 2130903541 recur in styleableY, styleableR and
     * styleableV1.
     */
    public static final int[] styleableT = {
            2130903491,
            2130903510,
            2130903541
    };

    public static final int[] styleableX = {
            2130903086
    };

    /**
     * Has 18 entries. It and styleableR share their first eight ids in the same order, so indices
     * 0 to 7 pick the same id in both. After that they diverge, because styleableR puts 2130903511
     * at index 8 and shifts the later shared ids.
     */
    public static final int[] styleableY = {
            2130903491,
            2130903493,
            2130903497,
            2130903498,
            2130903499,
            2130903500,
            2130903501,
            2130903502,
            2130903524,
            2130903541,
            2130903544,
            2130903545,
            2130903546,
            2130903547,
            2130903548,
            2130903549,
            2130903550,
            2130903553
    };

    /**
     * Has 22 entries, indices 0 to 21. Compared with styleableY, it lacks 2130903547 and adds
     * 2130903511, 2130903551, 2130903552, 2130903554 and 2130903555 (18 - 1 + 5 = 22).
     */
    public static final int[] styleableR = {
            2130903491,
            2130903493,
            2130903497,
            2130903498,
            2130903499,
            2130903500,
            2130903501,
            2130903502,
            2130903511,
            2130903524,
            2130903541,
            2130903544,
            2130903545,
            2130903546,
            2130903548,
            2130903549,
            2130903550,
            2130903551,
            2130903552,
            2130903553,
            2130903554,
            2130903555
    };

    /**
     * Has three entries; its first id is also the first id of styleableB1.
     */
    public static final int[] styleableN0 = {
            16843173,
            16843551,
            2130903087
    };

    public static final int[] styleableO0 = {
            16843015,
            2130903120,
            2130903126,
            2130903127
    };

    public static final int[] styleableP0 = {
            2130903305,
            2130903559
    };

    /**
     * Has seven entries and starts with the same id as styleableB and styleableK1.
     */
    public static final int[] styleableQ0 = {
            16842931,
            2130903311,
            2130903312,
            2130903313,
            2130903356,
            2130903365,
            2130903366
    };

    /**
     * Holds 32 consecutive ids, 2130903166 through 2130903197, so element i equals 2130903166 + i.
     * For example, index 31 gives 2130903197, its last valid position.
     */
    public static final int[] styleableR0 = {
            2130903166,
            2130903167,
            2130903168,
            2130903169,
            2130903170,
            2130903171,
            2130903172,
            2130903173,
            2130903174,
            2130903175,
            2130903176,
            2130903177,
            2130903178,
            2130903179,
            2130903180,
            2130903181,
            2130903182,
            2130903183,
            2130903184,
            2130903185,
            2130903186,
            2130903187,
            2130903188,
            2130903189,
            2130903190,
            2130903191,
            2130903192,
            2130903193,
            2130903194,
            2130903195,
            2130903196,
            2130903197
    };

    public static final int[] styleableX0 = {
            2130903093,
            2130903094,
            2130903109,
            2130903137,
            2130903236,
            2130903289,
            2130903486,
            2130903588
    };

    /**
     * Holds seven consecutive ids from 2130903278, so element i is 2130903278 + i; index 6 gives
     * 2130903284.
     */
    public static final int[] styleableY0 = {
            2130903278,
            2130903279,
            2130903280,
            2130903281,
            2130903282,
            2130903283,
            2130903284
    };

    /**
     * Has ten entries; 2130903286 at index 7 also appears in styleableN and styleableO2.
     */
    public static final int[] styleableZ0 = {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130903275,
            2130903285,
            2130903286,
            2130903287,
            2130903626
    };

    /**
     * Has twelve entries, indices 0 to 11, and ends with four consecutive ids starting at
     * 16844048.
     */
    public static final int[] styleableA1 = {
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
    };

    public static final int[] styleableB1 = {
            16843173,
            16844052
    };

    /**
     * Holds six consecutive ids from 2130903431, so element i is 2130903431 + i.
     */
    public static final int[] styleableC1 = {
            2130903431,
            2130903432,
            2130903433,
            2130903434,
            2130903435,
            2130903436
    };

    /**
     * Has nine entries; 2130903224 at index 5 also appears in styleableA, where it sits at index
     * 11.
     */
    public static final int[] styleableJ1 = {
            16842927,
            16842948,
            16843046,
            16843047,
            16843048,
            2130903224,
            2130903226,
            2130903394,
            2130903477
    };

    public static final int[] styleableK1 = {
            16842931,
            16842996,
            16842997,
            16843137
    };

    public static final int[] styleableL1 = {
            16843436,
            16843437
    };

    /**
     * Has six entries. Five of them recur in styleableN1 at different indices, but 16843232 does
     * not.
     */
    public static final int[] styleableM1 = {
            16842766,
            16842960,
            16843156,
            16843230,
            16843231,
            16843232
    };

    /**
     * Has 23 entries, indices 0 to 22: thirteen ids below 2130903000 followed by ten above it.
     */
    public static final int[] styleableN1 = {
            16842754,
            16842766,
            16842960,
            16843014,
            16843156,
            16843230,
            16843231,
            16843233,
            16843234,
            16843235,
            16843236,
            16843237,
            16843375,
            2130903059,
            2130903079,
            2130903080,
            2130903088,
            2130903156,
            2130903296,
            2130903297,
            2130903418,
            2130903476,
            2130903611
    };

    /**
     * Has nine entries; 16842926 at index 0 is index 1 of styleableO.
     */
    public static final int[] styleableO1 = {
            16842926,
            16843052,
            16843053,
            16843054,
            16843055,
            16843056,
            16843057,
            2130903452,
            2130903560
    };

    /**
     * Has three entries; 16843126 is index 0 here and index 1 in styleableK2.
     */
    public static final int[] styleableP1 = {
            16843126,
            16843465,
            2130903425
    };

    public static final int[] styleableQ1 = {
            2130903558
    };

    public static final int[] styleableR1 = {
            2130903427,
            2130903430
    };

    /**
     * Has twelve entries; 16842948 at index 0 is index 1 of styleableJ1.
     */
    public static final int[] styleableS1 = {
            16842948,
            16842987,
            16842993,
            2130903250,
            2130903251,
            2130903252,
            2130903253,
            2130903254,
            2130903310,
            2130903466,
            2130903485,
            2130903556
    };

    public static final int[] styleableT1 = {
            16842970,
            16843039,
            16843296,
            16843364,
            2130903133,
            2130903148,
            2130903211,
            2130903290,
            2130903298,
            2130903307,
            2130903455,
            2130903456,
            2130903470,
            2130903471,
            2130903561,
            2130903566,
            2130903629
    };

    public static final int[] styleableU1 = {
            2130903108,
            2130903483,
            2130903484,
            2130903612
    };

    /**
     * Has 37 entries, indices 0 to 36. Apart from styleableO, it is the only array long enough for
     * positions 32 to 36, and position 36 is its last slot.
     */
    public static final int[] styleableV1 = {
            16842986,
            16842987,
            2130903491,
            2130903494,
            2130903495,
            2130903496,
            2130903503,
            2130903504,
            2130903505,
            2130903506,
            2130903507,
            2130903508,
            2130903509,
            2130903512,
            2130903513,
            2130903514,
            2130903515,
            2130903516,
            2130903517,
            2130903519,
            2130903520,
            2130903521,
            2130903522,
            2130903525,
            2130903526,
            2130903529,
            2130903530,
            2130903531,
            2130903532,
            2130903533,
            2130903534,
            2130903535,
            2130903536,
            2130903537,
            2130903538,
            2130903541,
            2130903542
    };

    public static final int[] styleableH2 = {
            2130903368,
            2130903369
    };

    public static final int[] styleableK2 = {
            16842930,
            16843126,
            16843131,
            16843362,
            2130903450
    };

    /**
     * Holds the same six ids as styleableH, in the same order.
     */
    public static final int[] styleableL2 = {
            16843036,
            16843156,
            16843157,
            16843158,
            16843532,
            16843533
    };

    /**
     * Has a single entry, the id that is index 0 of styleableJ and index 1 of styleableI.
     */
    public static final int[] styleableM2 = {
            16843161
    };

    public static final int[] styleableN2 = {
            16843044,
            16843045,
            16843074,
            2130903479,
            2130903489,
            2130903567,
            2130903568,
            2130903570,
            2130903589,
            2130903590,
            2130903591,
            2130903616,
            2130903617,
            2130903618
    };

    public static final int[] styleableO2 = {
            16842901,
            16842902,
            16842903,
            16842904,
            16842906,
            16842907,
            16843105,
            16843106,
            16843107,
            16843108,
            16843692,
            16844165,
            2130903276,
            2130903286,
            2130903575,
            2130903586
    };

    /**
     * Has 30 entries, indices 0 to 29. It repeats the six consecutive ids 2130903157 to 2130903162
     * that styleableA holds at indices 3 to 8, but here they sit at indices 5 to 10.
     */
    public static final int[] styleableP2 = {
            16842927,
            16843072,
            2130903121,
            2130903135,
            2130903136,
            2130903157,
            2130903158,
            2130903159,
            2130903160,
            2130903161,
            2130903162,
            2130903387,
            2130903388,
            2130903390,
            2130903395,
            2130903414,
            2130903415,
            2130903450,
            2130903562,
            2130903563,
            2130903564,
            2130903597,
            2130903598,
            2130903599,
            2130903600,
            2130903601,
            2130903602,
            2130903603,
            2130903604,
            2130903605
    };

    public static final int[] styleableQ2 = {
            2130903518,
            2130903523,
            2130903527,
            2130903528,
            2130903539,
            2130903543
    };

    public static final int[] styleableR2 = {
            16842752,
            16842970,
            2130903428,
            2130903429,
            2130903587
    };

    public static final int[] styleableS2 = {
            16842964,
            2130903106,
            2130903107
    };

    /**
     * Has three entries; 16842960 at index 0 also appears in styleableI, styleableM1 and
     * styleableN1.
     */
    public static final int[] styleableT2 = {
            16842960,
            16842994,
            16842995
    };

    /**
     * attrA through attrQ take the values 1 to 17 in alphabetical order, one apart, so attrK = 11
     * reads the twelfth element of its array.
     */
    public static final int attrA = 1;

    /**
     * attrA0 through attrW0 count up from 8 to 31 but skip 12, going from attrD0 = 11 to attrE0 =
     * 13. Position 31 exists only in styleableO, styleableR0 and styleableV1.
     */
    public static final int attrA0 = 8;

    /**
     * attrA1 through attrZ1 run without a gap from 4 to 29, and attr_a2 through attr_g2 continue
     * from 30 to 36.
     */
    public static final int attrA1 = 4;

    public static final int attrB = 2;

    public static final int attrB0 = 9;

    public static final int attrB1 = 5;

    public static final int attrC = 3;

    public static final int attrC0 = 10;

    public static final int attrC1 = 6;

    public static final int attrD = 4;

    public static final int attrD0 = 11;

    public static final int attrD1 = 7;

    public static final int attrE = 5;

    public static final int attrE0 = 13;

    public static final int attrE1 = 8;

    public static final int attrF = 6;

    public static final int attrF0 = 14;

    public static final int attrF1 = 9;

    public static final int attrG = 7;

    public static final int attrG0 = 15;

    public static final int attrG1 = 10;

    public static final int attrH = 8;

    public static final int attrH0 = 16;

    public static final int attrH1 = 11;

    public static final int attrI = 9;

    public static final int attrI0 = 17;

    public static final int attrI1 = 12;

    public static final int attrJ = 10;

    public static final int attrJ0 = 18;

    public static final int attrJ1 = 13;

    public static final int attrK = 11;

    public static final int attrK0 = 19;

    public static final int attrK1 = 14;

    public static final int attrL = 12;

    public static final int attrL0 = 20;

    public static final int attrL1 = 15;

    public static final int attrM = 13;

    public static final int attrM0 = 21;

    public static final int attrM1 = 16;

    public static final int attrN = 14;

    public static final int attrN0 = 22;

    public static final int attrN1 = 17;

    public static final int attrO = 15;

    public static final int attrO0 = 23;

    public static final int attrO1 = 18;

    public static final int attrP = 16;

    public static final int attrP0 = 24;

    public static final int attrP1 = 19;

    public static final int attrQ = 17;

    public static final int attrQ0 = 25;

    public static final int attrQ1 = 20;

    public static final int attrR0 = 26;

    public static final int attrR1 = 21;

    /**
     * attrS, attrT, attrU and attrV take 0 to 3; attrT and attrA are both 1, so they name the same
     * position.
     */
    public static final int attrS = 0;

    public static final int attrS0 = 27;

    public static final int attrS1 = 22;

    public static final int attrT = 1;

    public static final int attrT0 = 28;

    public static final int attrT1 = 23;

    public static final int attrU = 2;

    public static final int attrU0 = 29;

    public static final int attrU1 = 24;

    public static final int attrV = 3;

    public static final int attrV0 = 30;

    public static final int attrV1 = 25;

    /**
     * attrW is 5, so no constant of this run equals 4. attrX, attrY, attrZ and attr_a0 through
     * attr_m0 then continue one apart from 6 to 21.
     */
    public static final int attrW = 5;

    public static final int attrW0 = 31;

    public static final int attrW1 = 26;

    public static final int attrX = 6;

    public static final int attrX1 = 27;

    public static final int attrY = 7;

    public static final int attrY1 = 28;

    public static final int attrZ = 8;

    public static final int attrZ1 = 29;

    public static final int attr_a0 = 9;

    /**
     * Position 30 fits only arrays of 31 or more entries: styleableO, styleableR0 and styleableV1.
     */
    public static final int attr_a2 = 30;

    public static final int attr_b0 = 10;

    public static final int attr_b2 = 31;

    public static final int attr_c0 = 11;

    /**
     * From 32 upward, only styleableO and styleableV1 are long enough, because styleableR0 ends at
     * index 31.
     */
    public static final int attr_c2 = 32;

    public static final int attr_d0 = 12;

    /**
     * attr_d1 through attr_i1 run from 0 to 5.
     */
    public static final int attr_d1 = 0;

    public static final int attr_d2 = 33;

    public static final int attr_e0 = 13;

    public static final int attr_e1 = 1;

    public static final int attr_e2 = 34;

    public static final int attr_f0 = 14;

    public static final int attr_f1 = 2;

    public static final int attr_f2 = 35;

    public static final int attr_g0 = 15;

    public static final int attr_g1 = 3;

    /**
     * 36 is the largest position here. styleableV1 has exactly 37 entries, so 36 is its last slot,
     * and the only other array that reaches it is styleableO.
     */
    public static final int attr_g2 = 36;

    public static final int attr_h0 = 16;

    public static final int attr_h1 = 4;

    public static final int attr_i0 = 17;

    public static final int attr_i1 = 5;

    /**
     * attr_i2 and attr_j2 are 0 and 1, the only positions a two-entry array such as styleableF,
     * styleableI or styleableP0 accepts.
     */
    public static final int attr_i2 = 0;

    public static final int attr_j0 = 18;

    public static final int attr_j2 = 1;

    public static final int attr_k0 = 19;

    public static final int attr_l0 = 20;

    public static final int attr_m0 = 21;

    /**
     * attr_q, attr_r and attr_s are 0 to 2, which fits every array with at least three entries.
     */
    public static final int attr_q = 0;

    public static final int attr_r = 1;

    public static final int attr_s = 2;

    /**
     * attr_s0 through attr_z0 count from 0 to 7, so attr_z0 = 7 is the last slot of an eight-entry
     * array such as styleableG or styleableX0.
     */
    public static final int attr_s0 = 0;

    public static final int attr_t0 = 1;

    public static final int attr_u = 0;

    public static final int attr_u0 = 2;

    public static final int attr_v = 1;

    public static final int attr_v0 = 3;

    public static final int attr_w = 2;

    public static final int attr_w0 = 4;

    /**
     * attr_w1 to attr_z1 take 0 to 3, exactly the range of four-entry arrays such as styleableJ,
     * styleableK and styleableL.
     */
    public static final int attr_w1 = 0;

    public static final int attr_x0 = 5;

    public static final int attr_x1 = 1;

    public static final int attr_y0 = 6;

    public static final int attr_y1 = 2;

    /**
     * Zero is the first position, which every array except the empty styleableD has.
     */
    public static final int attr_z = 0;

    public static final int attr_z0 = 7;

    public static final int attr_z1 = 3;
}
