/*
 * Supplies 143 int arrays, STYLEABLE_1 through STYLEABLE_143, and int constants that name
 * positions in some of them. There are no methods, and the abstract modifier keeps the class from
 * being instantiated, so every member is read statically. The arrays are blank finals filled by
 * the single static initializer at the end, which runs once when the class is first initialized,
 * so every reader gets the same array objects. The position constants are compile-time constants
 * that javac copies into calling code, so reading one neither runs that initializer nor reflects
 * later edits here until callers are recompiled. A caller pairs the two as
 * STYLEABLE_n[STYLEABLE_n_INDEX_k].
 */
package resources;

/**
 * Attribute id sets for styled resources, each followed by the positions of its entries.
 * A STYLEABLE_n_INDEX_k constant is the position k inside the set STYLEABLE_n.
 */
public abstract class StyleableIds {
	/**
	 * Each array field is a blank final, so the static initializer must assign it exactly once; a
	 * dropped or duplicated assignment there is a compile error, not a null at run time. Final
	 * fixes only the reference. The elements stay writable, and because one array object is shared
	 * by all readers, writing an element changes it for every caller. STYLEABLE_1 gets 29 entries
	 * and has no position constants below, so any read of it uses a literal or computed index.
	 */
	public static final int[] STYLEABLE_1;
	public static final int[] STYLEABLE_2;
	public static final int[] STYLEABLE_3;
	/**
	 * STYLEABLE_4 is assigned new int[0], so its length is 0 and any index read throws
	 * ArrayIndexOutOfBoundsException, while a loop bounded by its length runs zero times.
	 * STYLEABLE_14 is the only other set built the same way.
	 */
	public static final int[] STYLEABLE_4;
	public static final int[] STYLEABLE_5;
	public static final int[] STYLEABLE_6;
	public static final int[] STYLEABLE_7;
	/**
	 * STYLEABLE_8 and STYLEABLE_124 are built from the same six values in the same order. Each
	 * comes from its own new int[] expression, so they are two distinct objects: == between them
	 * is false while java.util.Arrays.equals is true. Editing one set's values leaves the other
	 * unchanged.
	 */
	public static final int[] STYLEABLE_8;
	public static final int[] STYLEABLE_9;
	/**
	 * STYLEABLE_10 starts with 16843161, which is also the only entry of STYLEABLE_125 and
	 * position 1 of STYLEABLE_9. The same value can sit at different positions in different sets,
	 * so a position means something only together with the set it was counted in.
	 */
	public static final int[] STYLEABLE_10;
	/**
	 * STYLEABLE_11 has 9 entries and a constant for each, INDEX_0 through INDEX_8, so
	 * STYLEABLE_11.length - 1 equals its largest constant, 8.
	 */
	public static final int[] STYLEABLE_11;
	public static final int[] STYLEABLE_12;
	/**
	 * STYLEABLE_13 holds the three consecutive values 2130969318 to 2130969320, and each of its
	 * three positions has a constant.
	 */
	public static final int[] STYLEABLE_13;
	public static final int[] STYLEABLE_14;
	public static final int[] STYLEABLE_15;
	public static final int[] STYLEABLE_16;
	public static final int[] STYLEABLE_17;
	public static final int[] STYLEABLE_18;
	/**
	 * STYLEABLE_19 is among the longest sets and gets no position constants at all. Its values run
	 * in ascending order, from 16842839 and 16842926 up to 2130969935, with its two smaller values
	 * first.
	 */
	public static final int[] STYLEABLE_19;
	/**
	 * STYLEABLE_20 has 27 entries. Positions 2 to 6 hold 2130968668 to 2130968672 and positions 7
	 * to 17 hold 2130968674 to 2130968684, so index 18 lands on 2130969170.
	 */
	public static final int[] STYLEABLE_20;
	public static final int[] STYLEABLE_21;
	public static final int[] STYLEABLE_22;
	/**
	 * STYLEABLE_23 has five entries but constants only for positions 0, 1 and 2. Its last two
	 * entries, 2130969599 and 2130969607, are reached only by the literal indices 3 and 4 or
	 * through its length.
	 */
	public static final int[] STYLEABLE_23;
	/**
	 * STYLEABLE_24 has 24 entries. Worked example: its first three values, 16843039, 16843040 and
	 * 16843840, take positions 0 to 2, so STYLEABLE_24[STYLEABLE_24_INDEX_3] reads 2130968666.
	 */
	public static final int[] STYLEABLE_24;
	public static final int[] STYLEABLE_25;
	public static final int[] STYLEABLE_26;
	/**
	 * Of STYLEABLE_27's 13 entries only position 3 has a constant. Counting from zero over
	 * 16843071, 16843072, 2130968741, 2130968742, STYLEABLE_27[STYLEABLE_27_INDEX_3] reads
	 * 2130968742.
	 */
	public static final int[] STYLEABLE_27;
	/**
	 * STYLEABLE_28 is eleven consecutive values from 2130968749 to 2130968759. Only position 0 is
	 * named, and it reads 2130968749.
	 */
	public static final int[] STYLEABLE_28;
	public static final int[] STYLEABLE_29;
	/**
	 * STYLEABLE_30 has 42 entries, indices 0 to 41, and constants for every position except 2 and
	 * 38. Entry 2 is 16842904 and entry 38 is 2130969607. That same value sits at position 22 of
	 * STYLEABLE_24, so a set and a position must always be taken together.
	 */
	public static final int[] STYLEABLE_30;
	public static final int[] STYLEABLE_31;
	public static final int[] STYLEABLE_32;
	public static final int[] STYLEABLE_33;
	public static final int[] STYLEABLE_34;
	/**
	 * STYLEABLE_35 has 24 entries, all named INDEX_0 to INDEX_23. Its first three are the
	 * consecutive values 2130968828 to 2130968830.
	 */
	public static final int[] STYLEABLE_35;
	public static final int[] STYLEABLE_36;
	public static final int[] STYLEABLE_37;
	public static final int[] STYLEABLE_38;
	public static final int[] STYLEABLE_39;
	public static final int[] STYLEABLE_40;
	public static final int[] STYLEABLE_41;
	public static final int[] STYLEABLE_42;
	public static final int[] STYLEABLE_43;
	public static final int[] STYLEABLE_44;
	public static final int[] STYLEABLE_45;
	public static final int[] STYLEABLE_46;
	public static final int[] STYLEABLE_47;
	public static final int[] STYLEABLE_48;
	public static final int[] STYLEABLE_49;
	/**
	 * STYLEABLE_50 and STYLEABLE_11 both contain 2130969017, at position 4 here and position 3
	 * there. STYLEABLE_50[STYLEABLE_11_INDEX_3] compiles, because every constant is a plain int,
	 * but it reads 2130968704. Nothing in the types ties a constant to its set, so the name prefix
	 * is the only link.
	 */
	public static final int[] STYLEABLE_50;
	public static final int[] STYLEABLE_51;
	public static final int[] STYLEABLE_52;
	public static final int[] STYLEABLE_53;
	public static final int[] STYLEABLE_54;
	public static final int[] STYLEABLE_55;
	public static final int[] STYLEABLE_56;
	public static final int[] STYLEABLE_57;
	public static final int[] STYLEABLE_58;
	public static final int[] STYLEABLE_59;
	public static final int[] STYLEABLE_60;
	public static final int[] STYLEABLE_61;
	public static final int[] STYLEABLE_62;
	public static final int[] STYLEABLE_63;
	public static final int[] STYLEABLE_64;
	public static final int[] STYLEABLE_65;
	public static final int[] STYLEABLE_66;
	public static final int[] STYLEABLE_67;
	public static final int[] STYLEABLE_68;
	public static final int[] STYLEABLE_69;
	public static final int[] STYLEABLE_70;
	public static final int[] STYLEABLE_71;
	public static final int[] STYLEABLE_72;
	public static final int[] STYLEABLE_73;
	public static final int[] STYLEABLE_74;
	public static final int[] STYLEABLE_75;
	public static final int[] STYLEABLE_76;
	public static final int[] STYLEABLE_77;
	public static final int[] STYLEABLE_78;
	public static final int[] STYLEABLE_79;
	public static final int[] STYLEABLE_80;
	public static final int[] STYLEABLE_81;
	public static final int[] STYLEABLE_82;
	public static final int[] STYLEABLE_83;
	public static final int[] STYLEABLE_84;
	public static final int[] STYLEABLE_85;
	public static final int[] STYLEABLE_86;
	public static final int[] STYLEABLE_87;
	public static final int[] STYLEABLE_88;
	public static final int[] STYLEABLE_89;
	public static final int[] STYLEABLE_90;
	public static final int[] STYLEABLE_91;
	public static final int[] STYLEABLE_92;
	public static final int[] STYLEABLE_93;
	public static final int[] STYLEABLE_94;
	public static final int[] STYLEABLE_95;
	public static final int[] STYLEABLE_96;
	public static final int[] STYLEABLE_97;
	public static final int[] STYLEABLE_98;
	public static final int[] STYLEABLE_99;
	public static final int[] STYLEABLE_100;
	public static final int[] STYLEABLE_101;
	/**
	 * STYLEABLE_102 is read through 33 constants below: positions 1 to 28 and 31 to 35 of its 36
	 * entries.
	 */
	public static final int[] STYLEABLE_102;
	public static final int[] STYLEABLE_103;
	public static final int[] STYLEABLE_104;
	public static final int[] STYLEABLE_105;
	public static final int[] STYLEABLE_106;
	public static final int[] STYLEABLE_107;
	public static final int[] STYLEABLE_108;
	public static final int[] STYLEABLE_109;
	public static final int[] STYLEABLE_110;
	public static final int[] STYLEABLE_111;
	public static final int[] STYLEABLE_112;
	public static final int[] STYLEABLE_113;
	public static final int[] STYLEABLE_114;
	public static final int[] STYLEABLE_115;
	public static final int[] STYLEABLE_116;
	public static final int[] STYLEABLE_117;
	public static final int[] STYLEABLE_118;
	public static final int[] STYLEABLE_119;
	public static final int[] STYLEABLE_120;
	public static final int[] STYLEABLE_121;
	public static final int[] STYLEABLE_122;
	public static final int[] STYLEABLE_123;
	public static final int[] STYLEABLE_124;
	public static final int[] STYLEABLE_125;
	public static final int[] STYLEABLE_126;
	public static final int[] STYLEABLE_127;
	public static final int[] STYLEABLE_128;
	public static final int[] STYLEABLE_129;
	public static final int[] STYLEABLE_130;
	public static final int[] STYLEABLE_131;
	public static final int[] STYLEABLE_132;
	public static final int[] STYLEABLE_133;
	public static final int[] STYLEABLE_134;
	public static final int[] STYLEABLE_135;
	public static final int[] STYLEABLE_136;
	public static final int[] STYLEABLE_137;
	public static final int[] STYLEABLE_138;
	public static final int[] STYLEABLE_139;
	public static final int[] STYLEABLE_140;
	public static final int[] STYLEABLE_141;
	public static final int[] STYLEABLE_142;
	/**
	 * STYLEABLE_143 holds three values and has no position constants, so it is read by literal or
	 * computed index only.
	 */
	public static final int[] STYLEABLE_143;
	/**
	 * These are constant variables, so a caller compiled against them holds the literal 0 to 8
	 * rather than a field reference. A changed value here reaches a caller only after that caller
	 * is recompiled, while the STYLEABLE_11 array is read at run time, so the two can disagree if
	 * only this class is rebuilt.
	 */
	public static final int STYLEABLE_11_INDEX_0 = 0;
	public static final int STYLEABLE_11_INDEX_1 = 1;
	public static final int STYLEABLE_11_INDEX_2 = 2;
	public static final int STYLEABLE_11_INDEX_3 = 3;
	public static final int STYLEABLE_11_INDEX_4 = 4;
	public static final int STYLEABLE_11_INDEX_5 = 5;
	public static final int STYLEABLE_11_INDEX_6 = 6;
	public static final int STYLEABLE_11_INDEX_7 = 7;
	public static final int STYLEABLE_11_INDEX_8 = 8;
	/**
	 * Three constants cover STYLEABLE_13's three entries; STYLEABLE_13_INDEX_1 reads 2130969319.
	 */
	public static final int STYLEABLE_13_INDEX_0 = 0;
	public static final int STYLEABLE_13_INDEX_1 = 1;
	public static final int STYLEABLE_13_INDEX_2 = 2;
	/**
	 * Constants 0 through 26 match STYLEABLE_20's length of 27 exactly, so stepping from
	 * STYLEABLE_20_INDEX_0 to STYLEABLE_20_INDEX_26 inclusive touches every entry once.
	 */
	public static final int STYLEABLE_20_INDEX_0 = 0;
	public static final int STYLEABLE_20_INDEX_1 = 1;
	public static final int STYLEABLE_20_INDEX_2 = 2;
	public static final int STYLEABLE_20_INDEX_3 = 3;
	public static final int STYLEABLE_20_INDEX_4 = 4;
	public static final int STYLEABLE_20_INDEX_5 = 5;
	public static final int STYLEABLE_20_INDEX_6 = 6;
	public static final int STYLEABLE_20_INDEX_7 = 7;
	public static final int STYLEABLE_20_INDEX_8 = 8;
	public static final int STYLEABLE_20_INDEX_9 = 9;
	public static final int STYLEABLE_20_INDEX_10 = 10;
	public static final int STYLEABLE_20_INDEX_11 = 11;
	public static final int STYLEABLE_20_INDEX_12 = 12;
	public static final int STYLEABLE_20_INDEX_13 = 13;
	public static final int STYLEABLE_20_INDEX_14 = 14;
	public static final int STYLEABLE_20_INDEX_15 = 15;
	public static final int STYLEABLE_20_INDEX_16 = 16;
	public static final int STYLEABLE_20_INDEX_17 = 17;
	public static final int STYLEABLE_20_INDEX_18 = 18;
	public static final int STYLEABLE_20_INDEX_19 = 19;
	public static final int STYLEABLE_20_INDEX_20 = 20;
	public static final int STYLEABLE_20_INDEX_21 = 21;
	public static final int STYLEABLE_20_INDEX_22 = 22;
	public static final int STYLEABLE_20_INDEX_23 = 23;
	public static final int STYLEABLE_20_INDEX_24 = 24;
	public static final int STYLEABLE_20_INDEX_25 = 25;
	public static final int STYLEABLE_20_INDEX_26 = 26;
	/**
	 * Only positions 0 to 2 of the five-entry STYLEABLE_23 are named; STYLEABLE_23_INDEX_0 reads
	 * 16843072.
	 */
	public static final int STYLEABLE_23_INDEX_0 = 0;
	public static final int STYLEABLE_23_INDEX_1 = 1;
	public static final int STYLEABLE_23_INDEX_2 = 2;
	public static final int STYLEABLE_24_INDEX_0 = 0;
	public static final int STYLEABLE_24_INDEX_1 = 1;
	public static final int STYLEABLE_24_INDEX_2 = 2;
	public static final int STYLEABLE_24_INDEX_3 = 3;
	public static final int STYLEABLE_24_INDEX_4 = 4;
	public static final int STYLEABLE_24_INDEX_5 = 5;
	public static final int STYLEABLE_24_INDEX_6 = 6;
	public static final int STYLEABLE_24_INDEX_7 = 7;
	public static final int STYLEABLE_24_INDEX_8 = 8;
	public static final int STYLEABLE_24_INDEX_9 = 9;
	public static final int STYLEABLE_24_INDEX_10 = 10;
	public static final int STYLEABLE_24_INDEX_11 = 11;
	public static final int STYLEABLE_24_INDEX_12 = 12;
	public static final int STYLEABLE_24_INDEX_13 = 13;
	public static final int STYLEABLE_24_INDEX_14 = 14;
	public static final int STYLEABLE_24_INDEX_15 = 15;
	public static final int STYLEABLE_24_INDEX_16 = 16;
	public static final int STYLEABLE_24_INDEX_17 = 17;
	public static final int STYLEABLE_24_INDEX_18 = 18;
	public static final int STYLEABLE_24_INDEX_19 = 19;
	public static final int STYLEABLE_24_INDEX_20 = 20;
	public static final int STYLEABLE_24_INDEX_21 = 21;
	/**
	 * The numbering jumps from 21 to 23. Position 22 of STYLEABLE_24, which holds 2130969607, has
	 * no name, while STYLEABLE_24_INDEX_23 reads the last entry, 2130969612.
	 */
	public static final int STYLEABLE_24_INDEX_23 = 23;
	public static final int STYLEABLE_27_INDEX_3 = 3;
	public static final int STYLEABLE_28_INDEX_0 = 0;
	/**
	 * Numbering for STYLEABLE_30 runs 0, 1, then 3, so its entry at position 2, 16842904, has no
	 * constant.
	 */
	public static final int STYLEABLE_30_INDEX_0 = 0;
	public static final int STYLEABLE_30_INDEX_1 = 1;
	public static final int STYLEABLE_30_INDEX_3 = 3;
	public static final int STYLEABLE_30_INDEX_4 = 4;
	public static final int STYLEABLE_30_INDEX_5 = 5;
	public static final int STYLEABLE_30_INDEX_6 = 6;
	public static final int STYLEABLE_30_INDEX_7 = 7;
	public static final int STYLEABLE_30_INDEX_8 = 8;
	public static final int STYLEABLE_30_INDEX_9 = 9;
	public static final int STYLEABLE_30_INDEX_10 = 10;
	public static final int STYLEABLE_30_INDEX_11 = 11;
	public static final int STYLEABLE_30_INDEX_12 = 12;
	public static final int STYLEABLE_30_INDEX_13 = 13;
	public static final int STYLEABLE_30_INDEX_14 = 14;
	public static final int STYLEABLE_30_INDEX_15 = 15;
	public static final int STYLEABLE_30_INDEX_16 = 16;
	public static final int STYLEABLE_30_INDEX_17 = 17;
	public static final int STYLEABLE_30_INDEX_18 = 18;
	public static final int STYLEABLE_30_INDEX_19 = 19;
	public static final int STYLEABLE_30_INDEX_20 = 20;
	public static final int STYLEABLE_30_INDEX_21 = 21;
	public static final int STYLEABLE_30_INDEX_22 = 22;
	public static final int STYLEABLE_30_INDEX_23 = 23;
	public static final int STYLEABLE_30_INDEX_24 = 24;
	public static final int STYLEABLE_30_INDEX_25 = 25;
	public static final int STYLEABLE_30_INDEX_26 = 26;
	public static final int STYLEABLE_30_INDEX_27 = 27;
	public static final int STYLEABLE_30_INDEX_28 = 28;
	public static final int STYLEABLE_30_INDEX_29 = 29;
	public static final int STYLEABLE_30_INDEX_30 = 30;
	public static final int STYLEABLE_30_INDEX_31 = 31;
	public static final int STYLEABLE_30_INDEX_32 = 32;
	public static final int STYLEABLE_30_INDEX_33 = 33;
	public static final int STYLEABLE_30_INDEX_34 = 34;
	public static final int STYLEABLE_30_INDEX_35 = 35;
	public static final int STYLEABLE_30_INDEX_36 = 36;
	public static final int STYLEABLE_30_INDEX_37 = 37;
	/**
	 * After 37 the numbering jumps to 39, so entry 38 of STYLEABLE_30 has no constant.
	 * STYLEABLE_30_INDEX_41 names the final entry, 2130969816, since the array holds 42 values.
	 */
	public static final int STYLEABLE_30_INDEX_39 = 39;
	public static final int STYLEABLE_30_INDEX_40 = 40;
	public static final int STYLEABLE_30_INDEX_41 = 41;
	/**
	 * All seven entries of STYLEABLE_31 are named. STYLEABLE_31_INDEX_4 reads 2130969596, the
	 * first value after the run 2130968789 to 2130968791.
	 */
	public static final int STYLEABLE_31_INDEX_0 = 0;
	public static final int STYLEABLE_31_INDEX_1 = 1;
	public static final int STYLEABLE_31_INDEX_2 = 2;
	public static final int STYLEABLE_31_INDEX_3 = 3;
	public static final int STYLEABLE_31_INDEX_4 = 4;
	public static final int STYLEABLE_31_INDEX_5 = 5;
	public static final int STYLEABLE_31_INDEX_6 = 6;
	/**
	 * STYLEABLE_33 has two entries and STYLEABLE_34 three, each fully named; STYLEABLE_34_INDEX_1
	 * reads 2130969380.
	 */
	public static final int STYLEABLE_33_INDEX_0 = 0;
	public static final int STYLEABLE_33_INDEX_1 = 1;
	public static final int STYLEABLE_34_INDEX_0 = 0;
	public static final int STYLEABLE_34_INDEX_1 = 1;
	public static final int STYLEABLE_34_INDEX_2 = 2;
	/**
	 * All 24 positions of STYLEABLE_35 are named, so STYLEABLE_35_INDEX_23 reads its last value,
	 * 2130969866.
	 */
	public static final int STYLEABLE_35_INDEX_0 = 0;
	public static final int STYLEABLE_35_INDEX_1 = 1;
	public static final int STYLEABLE_35_INDEX_2 = 2;
	public static final int STYLEABLE_35_INDEX_3 = 3;
	public static final int STYLEABLE_35_INDEX_4 = 4;
	public static final int STYLEABLE_35_INDEX_5 = 5;
	public static final int STYLEABLE_35_INDEX_6 = 6;
	public static final int STYLEABLE_35_INDEX_7 = 7;
	public static final int STYLEABLE_35_INDEX_8 = 8;
	public static final int STYLEABLE_35_INDEX_9 = 9;
	public static final int STYLEABLE_35_INDEX_10 = 10;
	public static final int STYLEABLE_35_INDEX_11 = 11;
	public static final int STYLEABLE_35_INDEX_12 = 12;
	public static final int STYLEABLE_35_INDEX_13 = 13;
	public static final int STYLEABLE_35_INDEX_14 = 14;
	public static final int STYLEABLE_35_INDEX_15 = 15;
	public static final int STYLEABLE_35_INDEX_16 = 16;
	public static final int STYLEABLE_35_INDEX_17 = 17;
	public static final int STYLEABLE_35_INDEX_18 = 18;
	public static final int STYLEABLE_35_INDEX_19 = 19;
	public static final int STYLEABLE_35_INDEX_20 = 20;
	public static final int STYLEABLE_35_INDEX_21 = 21;
	public static final int STYLEABLE_35_INDEX_22 = 22;
	public static final int STYLEABLE_35_INDEX_23 = 23;
	public static final int STYLEABLE_36_INDEX_0 = 0;
	public static final int STYLEABLE_36_INDEX_1 = 1;
	/**
	 * STYLEABLE_49_INDEX_0 reads 2130968689. The same value is the only entry of STYLEABLE_51,
	 * where STYLEABLE_51_INDEX_0 reads it as well.
	 */
	public static final int STYLEABLE_49_INDEX_0 = 0;
	public static final int STYLEABLE_49_INDEX_1 = 1;
	public static final int STYLEABLE_50_INDEX_0 = 0;
	public static final int STYLEABLE_50_INDEX_1 = 1;
	public static final int STYLEABLE_50_INDEX_2 = 2;
	public static final int STYLEABLE_50_INDEX_3 = 3;
	public static final int STYLEABLE_50_INDEX_4 = 4;
	public static final int STYLEABLE_50_INDEX_5 = 5;
	public static final int STYLEABLE_50_INDEX_6 = 6;
	public static final int STYLEABLE_50_INDEX_7 = 7;
	public static final int STYLEABLE_50_INDEX_8 = 8;
	public static final int STYLEABLE_50_INDEX_9 = 9;
	public static final int STYLEABLE_50_INDEX_10 = 10;
	public static final int STYLEABLE_50_INDEX_11 = 11;
	public static final int STYLEABLE_50_INDEX_12 = 12;
	/**
	 * STYLEABLE_50's numbering resumes at 15 after 12. Positions 13 and 14, which hold 2130969599
	 * and 2130969607, are unnamed, and STYLEABLE_50_INDEX_16 reads the last entry, 2130969904.
	 */
	public static final int STYLEABLE_50_INDEX_15 = 15;
	public static final int STYLEABLE_50_INDEX_16 = 16;
	public static final int STYLEABLE_51_INDEX_0 = 0;
	public static final int STYLEABLE_52_INDEX_0 = 0;
	public static final int STYLEABLE_52_INDEX_1 = 1;
	public static final int STYLEABLE_55_INDEX_0 = 0;
	public static final int STYLEABLE_55_INDEX_1 = 1;
	public static final int STYLEABLE_55_INDEX_2 = 2;
	/**
	 * STYLEABLE_74 has seven entries, each named; STYLEABLE_74_INDEX_2 reads 2130969007, the first
	 * value after 16843296 and 16843916.
	 */
	public static final int STYLEABLE_74_INDEX_0 = 0;
	public static final int STYLEABLE_74_INDEX_1 = 1;
	public static final int STYLEABLE_74_INDEX_2 = 2;
	public static final int STYLEABLE_74_INDEX_3 = 3;
	public static final int STYLEABLE_74_INDEX_4 = 4;
	public static final int STYLEABLE_74_INDEX_5 = 5;
	public static final int STYLEABLE_74_INDEX_6 = 6;
	public static final int STYLEABLE_75_INDEX_0 = 0;
	public static final int STYLEABLE_75_INDEX_1 = 1;
	public static final int STYLEABLE_75_INDEX_2 = 2;
	public static final int STYLEABLE_75_INDEX_3 = 3;
	public static final int STYLEABLE_75_INDEX_4 = 4;
	public static final int STYLEABLE_75_INDEX_5 = 5;
	public static final int STYLEABLE_75_INDEX_6 = 6;
	public static final int STYLEABLE_75_INDEX_7 = 7;
	public static final int STYLEABLE_75_INDEX_8 = 8;
	public static final int STYLEABLE_75_INDEX_9 = 9;
	public static final int STYLEABLE_75_INDEX_10 = 10;
	public static final int STYLEABLE_75_INDEX_11 = 11;
	public static final int STYLEABLE_75_INDEX_12 = 12;
	public static final int STYLEABLE_75_INDEX_13 = 13;
	public static final int STYLEABLE_75_INDEX_14 = 14;
	public static final int STYLEABLE_75_INDEX_15 = 15;
	public static final int STYLEABLE_75_INDEX_16 = 16;
	/**
	 * STYLEABLE_75's constants skip from 16 to 19, leaving positions 17 and 18, which hold
	 * 2130969599 and 2130969607, unnamed. STYLEABLE_75_INDEX_21 reads the last entry, 2130969865.
	 */
	public static final int STYLEABLE_75_INDEX_19 = 19;
	public static final int STYLEABLE_75_INDEX_20 = 20;
	public static final int STYLEABLE_75_INDEX_21 = 21;
	/**
	 * STYLEABLE_76 has four entries, all named; STYLEABLE_76_INDEX_3 reads 2130969633.
	 */
	public static final int STYLEABLE_76_INDEX_0 = 0;
	public static final int STYLEABLE_76_INDEX_1 = 1;
	public static final int STYLEABLE_76_INDEX_2 = 2;
	public static final int STYLEABLE_76_INDEX_3 = 3;
	/**
	 * STYLEABLE_77 has 11 entries but no constant for position 0 (16843277) or position 6
	 * (2130969482). The named positions are 1 to 5 and 7 to 10.
	 */
	public static final int STYLEABLE_77_INDEX_1 = 1;
	public static final int STYLEABLE_77_INDEX_2 = 2;
	public static final int STYLEABLE_77_INDEX_3 = 3;
	public static final int STYLEABLE_77_INDEX_4 = 4;
	public static final int STYLEABLE_77_INDEX_5 = 5;
	public static final int STYLEABLE_77_INDEX_7 = 7;
	public static final int STYLEABLE_77_INDEX_8 = 8;
	public static final int STYLEABLE_77_INDEX_9 = 9;
	public static final int STYLEABLE_77_INDEX_10 = 10;
	/**
	 * Ten constants cover STYLEABLE_78's ten entries. Its positions 0 to 3 hold 16843191 to
	 * 16843194, the same four values that sit at positions 1 to 4 of STYLEABLE_75.
	 */
	public static final int STYLEABLE_78_INDEX_0 = 0;
	public static final int STYLEABLE_78_INDEX_1 = 1;
	public static final int STYLEABLE_78_INDEX_2 = 2;
	public static final int STYLEABLE_78_INDEX_3 = 3;
	public static final int STYLEABLE_78_INDEX_4 = 4;
	public static final int STYLEABLE_78_INDEX_5 = 5;
	public static final int STYLEABLE_78_INDEX_6 = 6;
	public static final int STYLEABLE_78_INDEX_7 = 7;
	public static final int STYLEABLE_78_INDEX_8 = 8;
	public static final int STYLEABLE_78_INDEX_9 = 9;
	public static final int STYLEABLE_79_INDEX_0 = 0;
	public static final int STYLEABLE_79_INDEX_1 = 1;
	public static final int STYLEABLE_79_INDEX_2 = 2;
	public static final int STYLEABLE_79_INDEX_3 = 3;
	public static final int STYLEABLE_79_INDEX_4 = 4;
	public static final int STYLEABLE_79_INDEX_5 = 5;
	public static final int STYLEABLE_79_INDEX_6 = 6;
	public static final int STYLEABLE_79_INDEX_7 = 7;
	/**
	 * Numbering goes from 7 straight to 11, so STYLEABLE_79's positions 8, 9 and 10 (2130969599,
	 * 2130969607, 2130969686) are unnamed. STYLEABLE_79_INDEX_12 reads its last entry, 2130969696.
	 */
	public static final int STYLEABLE_79_INDEX_11 = 11;
	public static final int STYLEABLE_79_INDEX_12 = 12;
	public static final int STYLEABLE_80_INDEX_0 = 0;
	public static final int STYLEABLE_80_INDEX_1 = 1;
	public static final int STYLEABLE_80_INDEX_2 = 2;
	public static final int STYLEABLE_80_INDEX_3 = 3;
	public static final int STYLEABLE_80_INDEX_4 = 4;
	/**
	 * STYLEABLE_80 has no constant for position 5, which holds 2130968739. That value is also
	 * entry 0 of STYLEABLE_83, named there by STYLEABLE_83_INDEX_0.
	 */
	public static final int STYLEABLE_80_INDEX_6 = 6;
	public static final int STYLEABLE_80_INDEX_7 = 7;
	public static final int STYLEABLE_80_INDEX_8 = 8;
	public static final int STYLEABLE_80_INDEX_9 = 9;
	public static final int STYLEABLE_80_INDEX_10 = 10;
	public static final int STYLEABLE_83_INDEX_0 = 0;
	public static final int STYLEABLE_83_INDEX_1 = 1;
	public static final int STYLEABLE_84_INDEX_0 = 0;
	public static final int STYLEABLE_84_INDEX_1 = 1;
	/**
	 * STYLEABLE_86 and STYLEABLE_87 differ only in their first value. Their INDEX_1 and INDEX_2
	 * constants therefore read the same values in both sets, 16844159 and 2130969326.
	 */
	public static final int STYLEABLE_86_INDEX_0 = 0;
	public static final int STYLEABLE_86_INDEX_1 = 1;
	public static final int STYLEABLE_86_INDEX_2 = 2;
	public static final int STYLEABLE_87_INDEX_0 = 0;
	public static final int STYLEABLE_87_INDEX_1 = 1;
	public static final int STYLEABLE_87_INDEX_2 = 2;
	public static final int STYLEABLE_89_INDEX_0 = 0;
	public static final int STYLEABLE_89_INDEX_1 = 1;
	public static final int STYLEABLE_89_INDEX_2 = 2;
	public static final int STYLEABLE_89_INDEX_3 = 3;
	public static final int STYLEABLE_89_INDEX_4 = 4;
	public static final int STYLEABLE_99_INDEX_0 = 0;
	public static final int STYLEABLE_99_INDEX_1 = 1;
	public static final int STYLEABLE_99_INDEX_2 = 2;
	public static final int STYLEABLE_99_INDEX_3 = 3;
	public static final int STYLEABLE_99_INDEX_4 = 4;
	/**
	 * All 16 entries of STYLEABLE_100 are named; STYLEABLE_100_INDEX_15 reads its last value,
	 * 2130969410.
	 */
	public static final int STYLEABLE_100_INDEX_0 = 0;
	public static final int STYLEABLE_100_INDEX_1 = 1;
	public static final int STYLEABLE_100_INDEX_2 = 2;
	public static final int STYLEABLE_100_INDEX_3 = 3;
	public static final int STYLEABLE_100_INDEX_4 = 4;
	public static final int STYLEABLE_100_INDEX_5 = 5;
	public static final int STYLEABLE_100_INDEX_6 = 6;
	public static final int STYLEABLE_100_INDEX_7 = 7;
	public static final int STYLEABLE_100_INDEX_8 = 8;
	public static final int STYLEABLE_100_INDEX_9 = 9;
	public static final int STYLEABLE_100_INDEX_10 = 10;
	public static final int STYLEABLE_100_INDEX_11 = 11;
	public static final int STYLEABLE_100_INDEX_12 = 12;
	public static final int STYLEABLE_100_INDEX_13 = 13;
	public static final int STYLEABLE_100_INDEX_14 = 14;
	public static final int STYLEABLE_100_INDEX_15 = 15;
	/**
	 * STYLEABLE_102's constants start at 1, so position 0, which holds 16842931, has no name.
	 */
	public static final int STYLEABLE_102_INDEX_1 = 1;
	public static final int STYLEABLE_102_INDEX_2 = 2;
	public static final int STYLEABLE_102_INDEX_3 = 3;
	public static final int STYLEABLE_102_INDEX_4 = 4;
	public static final int STYLEABLE_102_INDEX_5 = 5;
	public static final int STYLEABLE_102_INDEX_6 = 6;
	public static final int STYLEABLE_102_INDEX_7 = 7;
	public static final int STYLEABLE_102_INDEX_8 = 8;
	public static final int STYLEABLE_102_INDEX_9 = 9;
	public static final int STYLEABLE_102_INDEX_10 = 10;
	public static final int STYLEABLE_102_INDEX_11 = 11;
	public static final int STYLEABLE_102_INDEX_12 = 12;
	public static final int STYLEABLE_102_INDEX_13 = 13;
	public static final int STYLEABLE_102_INDEX_14 = 14;
	public static final int STYLEABLE_102_INDEX_15 = 15;
	public static final int STYLEABLE_102_INDEX_16 = 16;
	public static final int STYLEABLE_102_INDEX_17 = 17;
	public static final int STYLEABLE_102_INDEX_18 = 18;
	public static final int STYLEABLE_102_INDEX_19 = 19;
	public static final int STYLEABLE_102_INDEX_20 = 20;
	public static final int STYLEABLE_102_INDEX_21 = 21;
	public static final int STYLEABLE_102_INDEX_22 = 22;
	public static final int STYLEABLE_102_INDEX_23 = 23;
	public static final int STYLEABLE_102_INDEX_24 = 24;
	public static final int STYLEABLE_102_INDEX_25 = 25;
	public static final int STYLEABLE_102_INDEX_26 = 26;
	public static final int STYLEABLE_102_INDEX_27 = 27;
	public static final int STYLEABLE_102_INDEX_28 = 28;
	/**
	 * Numbering jumps from 28 to 31, so positions 29 and 30 of STYLEABLE_102, which hold
	 * 2130969599 and 2130969607, are unnamed. STYLEABLE_102_INDEX_35 reads the last value,
	 * 2130969874.
	 */
	public static final int STYLEABLE_102_INDEX_31 = 31;
	public static final int STYLEABLE_102_INDEX_32 = 32;
	public static final int STYLEABLE_102_INDEX_33 = 33;
	public static final int STYLEABLE_102_INDEX_34 = 34;
	public static final int STYLEABLE_102_INDEX_35 = 35;
	/**
	 * Each of these four sets gets only a position-0 constant. STYLEABLE_108, STYLEABLE_112 and
	 * STYLEABLE_113 hold one value each, so index 0 is their whole content. STYLEABLE_111 holds 12
	 * values, and only its first, 16842948, is named.
	 */
	public static final int STYLEABLE_108_INDEX_0 = 0;
	public static final int STYLEABLE_111_INDEX_0 = 0;
	public static final int STYLEABLE_112_INDEX_0 = 0;
	public static final int STYLEABLE_113_INDEX_0 = 0;
	/**
	 * All ten entries of STYLEABLE_116 are named. Its values ascend but are not consecutive:
	 * 2130968931 at position 4 is followed by 2130968933 at position 5.
	 */
	public static final int STYLEABLE_116_INDEX_0 = 0;
	public static final int STYLEABLE_116_INDEX_1 = 1;
	public static final int STYLEABLE_116_INDEX_2 = 2;
	public static final int STYLEABLE_116_INDEX_3 = 3;
	public static final int STYLEABLE_116_INDEX_4 = 4;
	public static final int STYLEABLE_116_INDEX_5 = 5;
	public static final int STYLEABLE_116_INDEX_6 = 6;
	public static final int STYLEABLE_116_INDEX_7 = 7;
	public static final int STYLEABLE_116_INDEX_8 = 8;
	public static final int STYLEABLE_116_INDEX_9 = 9;
	/**
	 * STYLEABLE_118's constants cover only positions 2 to 6 of its eight entries, and
	 * STYLEABLE_118_INDEX_6 reads 2130969599. Positions 0, 1 and 7, which hold 16843039, 16843040
	 * and 2130969607, are unnamed.
	 */
	public static final int STYLEABLE_118_INDEX_2 = 2;
	public static final int STYLEABLE_118_INDEX_3 = 3;
	public static final int STYLEABLE_118_INDEX_4 = 4;
	public static final int STYLEABLE_118_INDEX_5 = 5;
	public static final int STYLEABLE_118_INDEX_6 = 6;
	/**
	 * All ten positions of STYLEABLE_121 are named; STYLEABLE_121_INDEX_9 reads 2130969607.
	 */
	public static final int STYLEABLE_121_INDEX_0 = 0;
	public static final int STYLEABLE_121_INDEX_1 = 1;
	public static final int STYLEABLE_121_INDEX_2 = 2;
	public static final int STYLEABLE_121_INDEX_3 = 3;
	public static final int STYLEABLE_121_INDEX_4 = 4;
	public static final int STYLEABLE_121_INDEX_5 = 5;
	public static final int STYLEABLE_121_INDEX_6 = 6;
	public static final int STYLEABLE_121_INDEX_7 = 7;
	public static final int STYLEABLE_121_INDEX_8 = 8;
	public static final int STYLEABLE_121_INDEX_9 = 9;
	/**
	 * STYLEABLE_130 holds 27 entries, and every position from 0 to 26 has a constant.
	 */
	public static final int STYLEABLE_130_INDEX_0 = 0;
	public static final int STYLEABLE_130_INDEX_1 = 1;
	public static final int STYLEABLE_130_INDEX_2 = 2;
	public static final int STYLEABLE_130_INDEX_3 = 3;
	public static final int STYLEABLE_130_INDEX_4 = 4;
	public static final int STYLEABLE_130_INDEX_5 = 5;
	public static final int STYLEABLE_130_INDEX_6 = 6;
	public static final int STYLEABLE_130_INDEX_7 = 7;
	public static final int STYLEABLE_130_INDEX_8 = 8;
	public static final int STYLEABLE_130_INDEX_9 = 9;
	public static final int STYLEABLE_130_INDEX_10 = 10;
	public static final int STYLEABLE_130_INDEX_11 = 11;
	public static final int STYLEABLE_130_INDEX_12 = 12;
	public static final int STYLEABLE_130_INDEX_13 = 13;
	public static final int STYLEABLE_130_INDEX_14 = 14;
	public static final int STYLEABLE_130_INDEX_15 = 15;
	public static final int STYLEABLE_130_INDEX_16 = 16;
	public static final int STYLEABLE_130_INDEX_17 = 17;
	public static final int STYLEABLE_130_INDEX_18 = 18;
	public static final int STYLEABLE_130_INDEX_19 = 19;
	public static final int STYLEABLE_130_INDEX_20 = 20;
	public static final int STYLEABLE_130_INDEX_21 = 21;
	public static final int STYLEABLE_130_INDEX_22 = 22;
	public static final int STYLEABLE_130_INDEX_23 = 23;
	public static final int STYLEABLE_130_INDEX_24 = 24;
	public static final int STYLEABLE_130_INDEX_25 = 25;
	public static final int STYLEABLE_130_INDEX_26 = 26;
	/**
	 * STYLEABLE_131's constants stop at 10 and then name only 12 and 14, so positions 11, 13 and
	 * 15 of its 16 entries are unnamed. STYLEABLE_131_INDEX_14 reads 2130969756, and the last
	 * value, 2130969811, has no constant.
	 */
	public static final int STYLEABLE_131_INDEX_0 = 0;
	public static final int STYLEABLE_131_INDEX_1 = 1;
	public static final int STYLEABLE_131_INDEX_2 = 2;
	public static final int STYLEABLE_131_INDEX_3 = 3;
	public static final int STYLEABLE_131_INDEX_4 = 4;
	public static final int STYLEABLE_131_INDEX_5 = 5;
	public static final int STYLEABLE_131_INDEX_6 = 6;
	public static final int STYLEABLE_131_INDEX_7 = 7;
	public static final int STYLEABLE_131_INDEX_8 = 8;
	public static final int STYLEABLE_131_INDEX_9 = 9;
	public static final int STYLEABLE_131_INDEX_10 = 10;
	public static final int STYLEABLE_131_INDEX_12 = 12;
	public static final int STYLEABLE_131_INDEX_14 = 14;
	/**
	 * STYLEABLE_132 gets only INDEX_0 for its single value. The run for STYLEABLE_133 that follows
	 * is the longest here: 0 through 73, minus 62 and 63.
	 */
	public static final int STYLEABLE_132_INDEX_0 = 0;
	public static final int STYLEABLE_133_INDEX_0 = 0;
	public static final int STYLEABLE_133_INDEX_1 = 1;
	public static final int STYLEABLE_133_INDEX_2 = 2;
	public static final int STYLEABLE_133_INDEX_3 = 3;
	public static final int STYLEABLE_133_INDEX_4 = 4;
	public static final int STYLEABLE_133_INDEX_5 = 5;
	public static final int STYLEABLE_133_INDEX_6 = 6;
	public static final int STYLEABLE_133_INDEX_7 = 7;
	public static final int STYLEABLE_133_INDEX_8 = 8;
	public static final int STYLEABLE_133_INDEX_9 = 9;
	public static final int STYLEABLE_133_INDEX_10 = 10;
	public static final int STYLEABLE_133_INDEX_11 = 11;
	public static final int STYLEABLE_133_INDEX_12 = 12;
	public static final int STYLEABLE_133_INDEX_13 = 13;
	public static final int STYLEABLE_133_INDEX_14 = 14;
	public static final int STYLEABLE_133_INDEX_15 = 15;
	public static final int STYLEABLE_133_INDEX_16 = 16;
	public static final int STYLEABLE_133_INDEX_17 = 17;
	public static final int STYLEABLE_133_INDEX_18 = 18;
	public static final int STYLEABLE_133_INDEX_19 = 19;
	public static final int STYLEABLE_133_INDEX_20 = 20;
	public static final int STYLEABLE_133_INDEX_21 = 21;
	public static final int STYLEABLE_133_INDEX_22 = 22;
	public static final int STYLEABLE_133_INDEX_23 = 23;
	public static final int STYLEABLE_133_INDEX_24 = 24;
	public static final int STYLEABLE_133_INDEX_25 = 25;
	public static final int STYLEABLE_133_INDEX_26 = 26;
	public static final int STYLEABLE_133_INDEX_27 = 27;
	public static final int STYLEABLE_133_INDEX_28 = 28;
	public static final int STYLEABLE_133_INDEX_29 = 29;
	public static final int STYLEABLE_133_INDEX_30 = 30;
	public static final int STYLEABLE_133_INDEX_31 = 31;
	public static final int STYLEABLE_133_INDEX_32 = 32;
	public static final int STYLEABLE_133_INDEX_33 = 33;
	public static final int STYLEABLE_133_INDEX_34 = 34;
	public static final int STYLEABLE_133_INDEX_35 = 35;
	public static final int STYLEABLE_133_INDEX_36 = 36;
	public static final int STYLEABLE_133_INDEX_37 = 37;
	public static final int STYLEABLE_133_INDEX_38 = 38;
	public static final int STYLEABLE_133_INDEX_39 = 39;
	public static final int STYLEABLE_133_INDEX_40 = 40;
	public static final int STYLEABLE_133_INDEX_41 = 41;
	public static final int STYLEABLE_133_INDEX_42 = 42;
	public static final int STYLEABLE_133_INDEX_43 = 43;
	public static final int STYLEABLE_133_INDEX_44 = 44;
	public static final int STYLEABLE_133_INDEX_45 = 45;
	public static final int STYLEABLE_133_INDEX_46 = 46;
	public static final int STYLEABLE_133_INDEX_47 = 47;
	public static final int STYLEABLE_133_INDEX_48 = 48;
	public static final int STYLEABLE_133_INDEX_49 = 49;
	public static final int STYLEABLE_133_INDEX_50 = 50;
	public static final int STYLEABLE_133_INDEX_51 = 51;
	public static final int STYLEABLE_133_INDEX_52 = 52;
	public static final int STYLEABLE_133_INDEX_53 = 53;
	public static final int STYLEABLE_133_INDEX_54 = 54;
	public static final int STYLEABLE_133_INDEX_55 = 55;
	public static final int STYLEABLE_133_INDEX_56 = 56;
	public static final int STYLEABLE_133_INDEX_57 = 57;
	public static final int STYLEABLE_133_INDEX_58 = 58;
	public static final int STYLEABLE_133_INDEX_59 = 59;
	public static final int STYLEABLE_133_INDEX_60 = 60;
	public static final int STYLEABLE_133_INDEX_61 = 61;
	/**
	 * After 61 the numbering resumes at 64, so STYLEABLE_133's positions 62 and 63, which hold
	 * 2130969599 and 2130969607, are unnamed. STYLEABLE_133_INDEX_73 reads the last of its 74
	 * values, 2130969710.
	 */
	public static final int STYLEABLE_133_INDEX_64 = 64;
	public static final int STYLEABLE_133_INDEX_65 = 65;
	public static final int STYLEABLE_133_INDEX_66 = 66;
	public static final int STYLEABLE_133_INDEX_67 = 67;
	public static final int STYLEABLE_133_INDEX_68 = 68;
	public static final int STYLEABLE_133_INDEX_69 = 69;
	public static final int STYLEABLE_133_INDEX_70 = 70;
	public static final int STYLEABLE_133_INDEX_71 = 71;
	public static final int STYLEABLE_133_INDEX_72 = 72;
	public static final int STYLEABLE_133_INDEX_73 = 73;
	/**
	 * STYLEABLE_134 has three entries, all named. STYLEABLE_134_INDEX_0 reads 16842804, the same
	 * value that opens STYLEABLE_17 and STYLEABLE_87.
	 */
	public static final int STYLEABLE_134_INDEX_0 = 0;
	public static final int STYLEABLE_134_INDEX_1 = 1;
	public static final int STYLEABLE_134_INDEX_2 = 2;
	static {
		// Assignments run top to bottom during class initialization, and each array's length is
		// set only by how many values its literal lists. Adding or removing a value shifts every
		// later position in that set, and the matching _INDEX_ constants above must be renumbered
		// by hand. For example, inserting a value at the front of STYLEABLE_11 would leave
		// STYLEABLE_11_INDEX_3 pointing at what used to be entry 2.
		STYLEABLE_1 = new int[]{2130968657, 2130968664, 2130968665, 2130968909, 2130968910, 2130968911, 2130968912, 2130968913, 2130968914, 2130968955, 2130968982, 2130968983, 2130969017, 2130969154, 2130969162, 2130969168, 2130969169, 2130969173, 2130969193, 2130969218, 2130969344, 2130969476, 2130969531, 2130969550, 2130969551, 2130969703, 2130969707, 2130969850, 2130969864};
		// STYLEABLE_2 and STYLEABLE_3 each hold one value, so index 0 is their only valid index.
		// STYLEABLE_3's 16843071 is also entry 0 of STYLEABLE_27.
		STYLEABLE_2 = new int[]{16842931};
		STYLEABLE_3 = new int[]{16843071};
		// new int[0] yields a real array of length 0, not null, so STYLEABLE_4.length can be read
		// without a null check.
		STYLEABLE_4 = new int[0];
		STYLEABLE_5 = new int[]{2130968657, 2130968664, 2130968824, 2130969154, 2130969707, 2130969864};
		STYLEABLE_6 = new int[]{2130969048, 2130969200};
		// STYLEABLE_7's single smaller value, 16842994, comes first, followed by seven ascending
		// larger values ending at 2130969630.
		STYLEABLE_7 = new int[]{16842994, 2130968732, 2130968735, 2130969333, 2130969334, 2130969472, 2130969622, 2130969630};
		STYLEABLE_8 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
		STYLEABLE_9 = new int[]{16842960, 16843161};
		STYLEABLE_10 = new int[]{16843161, 16843849, 16843850, 16843851};
		// STYLEABLE_11 is built with nine values to match the nine constants STYLEABLE_11_INDEX_0
		// to STYLEABLE_11_INDEX_8. Appending a tenth value leaves them valid. Removing one would
		// put STYLEABLE_11_INDEX_8 past the end, and reading it would throw
		// ArrayIndexOutOfBoundsException.
		STYLEABLE_11 = new int[]{16842964, 16843919, 16844096, 2130969017, 2130969049, 2130969322, 2130969323, 2130969324, 2130969693};
		STYLEABLE_12 = new int[]{2130969684, 2130969685, 2130969689, 2130969690};
		STYLEABLE_13 = new int[]{2130969318, 2130969319, 2130969320};
		STYLEABLE_14 = new int[0];
		STYLEABLE_15 = new int[]{16843033, 2130969672, 2130969847, 2130969848};
		STYLEABLE_16 = new int[]{16843074, 2130969841, 2130969842, 2130969843};
		STYLEABLE_17 = new int[]{16842804, 16843117, 16843118, 16843119, 16843120, 16843666, 16843667};
		// STYLEABLE_18 contains 2130969119, 2130969129, 2130969756 and 2130969811 at positions 16,
		// 17, 20 and 21, while STYLEABLE_131 holds the same four at positions 12 to 15.
		STYLEABLE_18 = new int[]{16842804, 2130968650, 2130968651, 2130968652, 2130968653, 2130968654, 2130968995, 2130968996, 2130968997, 2130968998, 2130969000, 2130969001, 2130969002, 2130969003, 2130969021, 2130969083, 2130969119, 2130969129, 2130969247, 2130969326, 2130969756, 2130969811};
		STYLEABLE_19 = new int[]{16842839, 16842926, 2130968578, 2130968579, 2130968580, 2130968581, 2130968582, 2130968583, 2130968584, 2130968585, 2130968586, 2130968587, 2130968588, 2130968589, 2130968590, 2130968592, 2130968593, 2130968594, 2130968595, 2130968596, 2130968597, 2130968598, 2130968599, 2130968600, 2130968601, 2130968602, 2130968603, 2130968604, 2130968605, 2130968606, 2130968607, 2130968608, 2130968609, 2130968610, 2130968616, 2130968623, 2130968624, 2130968625, 2130968626, 2130968648, 2130968705, 2130968724, 2130968725, 2130968726, 2130968727, 2130968728, 2130968737, 2130968738, 2130968766, 2130968777, 2130968837, 2130968838, 2130968839, 2130968841, 2130968842, 2130968843, 2130968844, 2130968869, 2130968871, 2130968893, 2130968924, 2130968973, 2130968978, 2130968979, 2130968985, 2130968990, 2130969008, 2130969009, 2130969013, 2130969014, 2130969016, 2130969168, 2130969187, 2130969329, 2130969330, 2130969331, 2130969332, 2130969335, 2130969336, 2130969337, 2130969338, 2130969339, 2130969340, 2130969341, 2130969342, 2130969343, 2130969506, 2130969507, 2130969508, 2130969530, 2130969532, 2130969558, 2130969560, 2130969561, 2130969562, 2130969587, 2130969592, 2130969594, 2130969595, 2130969641, 2130969642, 2130969719, 2130969779, 2130969781, 2130969782, 2130969783, 2130969785, 2130969786, 2130969787, 2130969788, 2130969799, 2130969800, 2130969867, 2130969868, 2130969870, 2130969871, 2130969911, 2130969926, 2130969927, 2130969928, 2130969929, 2130969930, 2130969931, 2130969932, 2130969933, 2130969934, 2130969935};
		STYLEABLE_20 = new int[]{2130968646, 2130968658, 2130968668, 2130968669, 2130968670, 2130968671, 2130968672, 2130968674, 2130968675, 2130968676, 2130968677, 2130968678, 2130968679, 2130968680, 2130968681, 2130968682, 2130968683, 2130968684, 2130969170, 2130969171, 2130969246, 2130969402, 2130969406, 2130969483, 2130969485, 2130969909, 2130969910};
		STYLEABLE_21 = new int[]{16843065, 2130969159, 2130969194, 2130969199, 2130969416, 2130969613, 2130969615, 2130969879, 2130969882, 2130969889};
		STYLEABLE_22 = new int[]{2130968621, 2130968666, 2130969017, 2130969067, 2130969068, 2130969069, 2130969070, 2130969071, 2130969072, 2130969073, 2130969163, 2130969411, 2130969475, 2130969498, 2130969500, 2130969501, 2130969572};
		STYLEABLE_23 = new int[]{16843072, 2130968899, 2130969212, 2130969599, 2130969607};
		STYLEABLE_24 = new int[]{16843039, 16843040, 16843840, 2130968666, 2130968691, 2130968692, 2130968693, 2130968694, 2130968695, 2130968697, 2130968698, 2130968699, 2130968700, 2130969137, 2130969349, 2130969350, 2130969351, 2130969498, 2130969500, 2130969501, 2130969505, 2130969599, 2130969607, 2130969612};
		STYLEABLE_25 = new int[]{2130968630};
		STYLEABLE_26 = new int[]{2130969557, 2130969610};
		STYLEABLE_27 = new int[]{16843071, 16843072, 2130968741, 2130968742, 2130968743, 2130968745, 2130968746, 2130968747, 2130968915, 2130968916, 2130968918, 2130968919, 2130968921};
		STYLEABLE_28 = new int[]{2130968749, 2130968750, 2130968751, 2130968752, 2130968753, 2130968754, 2130968755, 2130968756, 2130968757, 2130968758, 2130968759};
		STYLEABLE_29 = new int[]{16843016, 2130968763, 2130968764, 2130968765};
		// STYLEABLE_30's seven leading smaller values take positions 0 to 6. STYLEABLE_30_INDEX_7
		// therefore reads 2130968769, the first larger value, and STYLEABLE_30_INDEX_37 reads
		// 2130969599.
		STYLEABLE_30 = new int[]{16842804, 16842901, 16842904, 16842923, 16843039, 16843087, 16843237, 2130968769, 2130968770, 2130968774, 2130968775, 2130968778, 2130968779, 2130968780, 2130968782, 2130968783, 2130968784, 2130968785, 2130968786, 2130968787, 2130968788, 2130968793, 2130968794, 2130968795, 2130968797, 2130968817, 2130968818, 2130968819, 2130968820, 2130968821, 2130968822, 2130968823, 2130969035, 2130969160, 2130969174, 2130969179, 2130969574, 2130969599, 2130969607, 2130969618, 2130969801, 2130969816};
		STYLEABLE_31 = new int[]{2130968768, 2130968789, 2130968790, 2130968791, 2130969596, 2130969631, 2130969633};
		STYLEABLE_32 = new int[]{2130969195, 2130969197, 2130969198};
		STYLEABLE_33 = new int[]{2130968813, 2130968816};
		STYLEABLE_34 = new int[]{2130968814, 2130969380, 2130969597};
		STYLEABLE_35 = new int[]{2130968828, 2130968829, 2130968830, 2130968922, 2130969051, 2130969052, 2130969053, 2130969054, 2130969055, 2130969056, 2130969057, 2130969058, 2130969066, 2130969131, 2130969405, 2130969581, 2130969583, 2130969694, 2130969850, 2130969852, 2130969853, 2130969860, 2130969863, 2130969866};
		STYLEABLE_36 = new int[]{2130969256, 2130969257};
		STYLEABLE_37 = new int[]{16843173, 16843551, 16844359, 2130968631, 2130969242};
		STYLEABLE_38 = new int[]{16843015, 2130968729, 2130968739, 2130968740};
		STYLEABLE_39 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968635, 2130968638, 2130968686, 2130968687, 2130968688, 2130968761, 2130968904, 2130968905, 2130968994, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969150, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969316, 2130969321, 2130969466, 2130969467, 2130969514, 2130969522, 2130969528, 2130969552, 2130969553, 2130969554, 2130969892, 2130969894, 2130969896, 2130969916};
		// STYLEABLE_39, STYLEABLE_40 and STYLEABLE_42 share long runs such as 2130969258 through
		// 2130969275 but differ elsewhere. STYLEABLE_42 lacks 2130969276 and 2130969299, which
		// STYLEABLE_39 has, so a position found in one of these sets does not carry over to
		// another.
		STYLEABLE_40 = new int[]{16842948, 16842965, 16842966, 16842967, 16842968, 16842969, 16842972, 16842996, 16842997, 16842998, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843699, 16843700, 16843701, 16843702, 16843840, 16844091, 16844092, 2130968686, 2130968687, 2130968688, 2130968761, 2130968801, 2130968802, 2130968803, 2130968804, 2130968805, 2130968901, 2130968904, 2130968905, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969150, 2130969250, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969316, 2130969317, 2130969321};
		STYLEABLE_41 = new int[]{2130968907, 2130969527};
		STYLEABLE_42 = new int[]{16842948, 16842960, 16842972, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843039, 16843040, 16843071, 16843072, 16843189, 16843190, 16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843701, 16843702, 16843770, 16843840, 2130968635, 2130968638, 2130968686, 2130968687, 2130968688, 2130968761, 2130968900, 2130968904, 2130968905, 2130968972, 2130968994, 2130969099, 2130969100, 2130969101, 2130969102, 2130969103, 2130969104, 2130969105, 2130969106, 2130969107, 2130969108, 2130969109, 2130969110, 2130969111, 2130969113, 2130969114, 2130969115, 2130969116, 2130969117, 2130969150, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969292, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969300, 2130969301, 2130969302, 2130969303, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969316, 2130969321, 2130969466, 2130969467, 2130969514, 2130969522, 2130969528, 2130969554, 2130969682, 2130969894, 2130969896};
		STYLEABLE_43 = new int[]{2130969241, 2130969692};
		STYLEABLE_44 = new int[]{16842931, 2130969253, 2130969254, 2130969255, 2130969304, 2130969314, 2130969315};
		STYLEABLE_45 = new int[]{2130968645, 2130968949, 2130968950, 2130968951, 2130968952, 2130968953, 2130968954, 2130968956, 2130968957, 2130968958, 2130969413};
		STYLEABLE_46 = new int[]{2130968643, 2130968644, 2130968685, 2130968836, 2130968999, 2130969136, 2130969640, 2130969822};
		STYLEABLE_47 = new int[]{2130969017};
		STYLEABLE_48 = new int[]{2130968827, 2130969017, 2130969059, 2130969060, 2130969160, 2130969618, 2130969623};
		STYLEABLE_49 = new int[]{2130968689, 2130968690};
		STYLEABLE_50 = new int[]{16842766, 2130968666, 2130968667, 2130968704, 2130969017, 2130969035, 2130969074, 2130969075, 2130969160, 2130969172, 2130969404, 2130969548, 2130969574, 2130969599, 2130969607, 2130969618, 2130969904};
		STYLEABLE_51 = new int[]{2130968689};
		STYLEABLE_52 = new int[]{2130969229, 2130969327};
		STYLEABLE_53 = new int[]{2130969120, 2130969121, 2130969122, 2130969123, 2130969124, 2130969125, 2130969126, 2130969127};
		STYLEABLE_54 = new int[]{16844082, 16844083, 16844095, 16844143, 16844144, 2130969118, 2130969128, 2130969129, 2130969130, 2130969901};
		STYLEABLE_55 = new int[]{16843017, 16843264, 2130969133};
		STYLEABLE_56 = new int[]{16842755, 16842960, 16842961};
		STYLEABLE_57 = new int[]{16842755, 16842961};
		STYLEABLE_58 = new int[]{16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
		STYLEABLE_59 = new int[]{16843173, 16844052};
		STYLEABLE_60 = new int[]{2130968633, 2130968701, 2130968723, 2130968923, 2130968944, 2130969188, 2130969189, 2130969190, 2130969191, 2130969496, 2130969576, 2130969577, 2130969578, 2130969918};
		STYLEABLE_61 = new int[]{2130969349, 2130969350, 2130969351, 2130969498, 2130969500, 2130969501, 2130969503, 2130969505};
		STYLEABLE_62 = new int[]{16843551, 16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968948, 2130969135, 2130969466, 2130969468, 2130969892, 2130969894, 2130969896};
		STYLEABLE_63 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968948, 2130969135, 2130969466, 2130969468, 2130969894, 2130969896, 2130969920, 2130969921, 2130969922, 2130969923, 2130969924};
		STYLEABLE_64 = new int[]{2130968948, 2130968994, 2130969135, 2130969239, 2130969468, 2130969514, 2130969516, 2130969517, 2130969518, 2130969519, 2130969634, 2130969894};
		// STYLEABLE_63 and STYLEABLE_65 both hold 21 entries and agree on the first 16. After that
		// STYLEABLE_65 runs 2130969919 to 2130969923 and STYLEABLE_63 runs 2130969920 to
		// 2130969924, so entry 16 is 2130969919 in STYLEABLE_65 and 2130969920 in STYLEABLE_63.
		STYLEABLE_65 = new int[]{16843551, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130968948, 2130969135, 2130969466, 2130969468, 2130969894, 2130969896, 2130969919, 2130969920, 2130969921, 2130969922, 2130969923};
		STYLEABLE_66 = new int[]{2130969135, 2130969468, 2130969469, 2130969470, 2130969486, 2130969488, 2130969489, 2130969898, 2130969899, 2130969900, 2130969913, 2130969914, 2130969915};
		STYLEABLE_67 = new int[]{16842948, 16842996, 16842997, 16842999, 16843000, 16843001, 16843002, 16843701, 16843702, 2130968686, 2130968687, 2130968688, 2130968761, 2130968904, 2130968905, 2130969150, 2130969258, 2130969259, 2130969260, 2130969261, 2130969262, 2130969263, 2130969264, 2130969265, 2130969266, 2130969267, 2130969268, 2130969269, 2130969270, 2130969271, 2130969272, 2130969273, 2130969274, 2130969275, 2130969276, 2130969277, 2130969278, 2130969279, 2130969280, 2130969281, 2130969282, 2130969283, 2130969284, 2130969285, 2130969286, 2130969287, 2130969288, 2130969289, 2130969290, 2130969291, 2130969293, 2130969294, 2130969295, 2130969296, 2130969297, 2130969298, 2130969299, 2130969300, 2130969301, 2130969302, 2130969303, 2130969305, 2130969306, 2130969307, 2130969308, 2130969309, 2130969310, 2130969311, 2130969312, 2130969313, 2130969316, 2130969321, 2130969403, 2130969408, 2130969415, 2130969419};
		STYLEABLE_68 = new int[]{16842927, 16842948, 16843046, 16843047, 16843048, 2130968983, 2130968988, 2130969409, 2130969616};
		STYLEABLE_69 = new int[]{16842931, 16842996, 16842997, 16843137};
		STYLEABLE_70 = new int[]{2130969192, 2130969196, 2130969888};
		STYLEABLE_71 = new int[]{16843436, 16843437};
		STYLEABLE_72 = new int[]{2130968659, 2130968660, 2130968661, 2130968662, 2130968666};
		STYLEABLE_73 = new int[]{2130969352, 2130969353, 2130969354, 2130969355, 2130969356, 2130969357};
		STYLEABLE_74 = new int[]{16843296, 16843916, 2130969007, 2130969626, 2130969627, 2130969628, 2130969629};
		STYLEABLE_75 = new int[]{16842964, 16843191, 16843192, 16843193, 16843194, 16843237, 2130968666, 2130968667, 2130968932, 2130969017, 2130969173, 2130969175, 2130969176, 2130969177, 2130969180, 2130969181, 2130969574, 2130969599, 2130969607, 2130969695, 2130969696, 2130969865};
		STYLEABLE_76 = new int[]{16842766, 2130968767, 2130969596, 2130969633};
		STYLEABLE_77 = new int[]{16843277, 2130968666, 2130968959, 2130968960, 2130968961, 2130968962, 2130969482, 2130969559, 2130969936, 2130969937, 2130969938};
		STYLEABLE_78 = new int[]{16843191, 16843192, 16843193, 16843194, 2130969210, 2130969222, 2130969223, 2130969230, 2130969231, 2130969236};
		STYLEABLE_79 = new int[]{16843237, 2130968744, 2130968769, 2130968771, 2130968772, 2130968773, 2130968774, 2130969574, 2130969599, 2130969607, 2130969686, 2130969695, 2130969696};
		STYLEABLE_80 = new int[]{16843015, 2130968729, 2130968731, 2130968733, 2130968734, 2130968739, 2130968760, 2130968776, 2130969038, 2130969045, 2130969906};
		STYLEABLE_81 = new int[]{2130969687, 2130969688};
		STYLEABLE_82 = new int[]{2130968984, 2130968986, 2130968987, 2130968989, 2130969248};
		STYLEABLE_83 = new int[]{2130968739, 2130969906};
		STYLEABLE_84 = new int[]{2130969599, 2130969607};
		STYLEABLE_85 = new int[]{2130969826, 2130969827, 2130969828, 2130969829, 2130969883, 2130969884, 2130969885};
		STYLEABLE_86 = new int[]{16843958, 16844159, 2130969326};
		STYLEABLE_87 = new int[]{16842804, 16844159, 2130969326};
		STYLEABLE_88 = new int[]{2130968666, 2130968815, 2130969240};
		STYLEABLE_89 = new int[]{2130969345, 2130969347, 2130969475, 2130969704, 2130969851};
		STYLEABLE_90 = new int[]{16842766, 16842960, 16843156, 16843230, 16843231, 16843232};
		STYLEABLE_91 = new int[]{16842754, 16842766, 16842960, 16843014, 16843156, 16843230, 16843231, 16843233, 16843234, 16843235, 16843236, 16843237, 16843375, 2130968591, 2130968611, 2130968613, 2130968632, 2130968908, 2130969180, 2130969181, 2130969484, 2130969614, 2130969873};
		STYLEABLE_92 = new int[]{16842926, 16843052, 16843053, 16843054, 16843055, 16843056, 16843057, 2130969547, 2130969697};
		STYLEABLE_93 = new int[]{2130969420, 2130969421, 2130969422, 2130969423, 2130969424, 2130969425};
		STYLEABLE_94 = new int[]{2130968635, 2130968638, 2130968994, 2130969465, 2130969467, 2130969514, 2130969552, 2130969553, 2130969554, 2130969894};
		STYLEABLE_95 = new int[]{2130969487, 2130969490};
		STYLEABLE_96 = new int[]{2130968641, 2130968945, 2130969250, 2130969426, 2130969466, 2130969619};
		STYLEABLE_97 = new int[]{2130968963, 2130969251};
		STYLEABLE_98 = new int[]{2130969753, 2130969754, 2130969755};
		STYLEABLE_99 = new int[]{16843093, 16843097, 16843173, 2130969348, 2130969599};
		STYLEABLE_100 = new int[]{2130968614, 2130968666, 2130969017, 2130969208, 2130969209, 2130969214, 2130969215, 2130969219, 2130969220, 2130969221, 2130969233, 2130969234, 2130969235, 2130969236, 2130969245, 2130969410};
		STYLEABLE_101 = new int[]{2130969153, 2130969217, 2130969412, 2130969498, 2130969503, 2130969505, 2130969599, 2130969607};
		STYLEABLE_102 = new int[]{16842931, 16842964, 16842973, 16843039, 2130968707, 2130968986, 2130968987, 2130969005, 2130969017, 2130969153, 2130969209, 2130969211, 2130969213, 2130969214, 2130969215, 2130969216, 2130969221, 2130969222, 2130969223, 2130969224, 2130969225, 2130969226, 2130969227, 2130969228, 2130969232, 2130969234, 2130969236, 2130969237, 2130969410, 2130969599, 2130969607, 2130969698, 2130969699, 2130969700, 2130969701, 2130969874};
		STYLEABLE_103 = new int[]{2130968812, 2130969752};
		STYLEABLE_104 = new int[]{2130968647, 2130968991, 2130968992, 2130968993, 2130969325, 2130969399, 2130969407, 2130969471, 2130969480, 2130969492, 2130969575, 2130969648, 2130969649, 2130969650, 2130969651, 2130969652, 2130969875, 2130969876, 2130969877};
		STYLEABLE_105 = new int[]{16843126, 16843465, 2130969495};
		STYLEABLE_106 = new int[]{2130969683};
		STYLEABLE_107 = new int[]{16842972, 16843551, 2130969292, 2130969466, 2130969916};
		// STYLEABLE_108's single value, 2130969380, is also at position 1 of STYLEABLE_34, so
		// STYLEABLE_108_INDEX_0 and STYLEABLE_34_INDEX_1 reach the same value through different
		// sets.
		STYLEABLE_108 = new int[]{2130969380};
		STYLEABLE_109 = new int[]{2130969417, 2130969908};
		STYLEABLE_110 = new int[]{2130969497, 2130969504};
		STYLEABLE_111 = new int[]{16842948, 16842987, 16842993, 2130969076, 2130969077, 2130969078, 2130969079, 2130969080, 2130969252, 2130969573, 2130969639, 2130969673};
		STYLEABLE_112 = new int[]{2130969202};
		STYLEABLE_113 = new int[]{2130968696};
		STYLEABLE_114 = new int[]{16842804, 16843087, 16843088, 2130968666, 2130968964, 2130968966, 2130969017, 2130969132, 2130969161, 2130969475, 2130969695, 2130969696, 2130969849};
		STYLEABLE_115 = new int[]{16842804, 16842970, 16843039, 16843087, 16843088, 16843296, 16843364, 2130968636, 2130968637, 2130968649, 2130968656, 2130968666, 2130968817, 2130968898, 2130968965, 2130969138, 2130969153, 2130969161, 2130969182, 2130969249, 2130969555, 2130969556, 2130969584, 2130969585, 2130969586, 2130969702, 2130969711, 2130969905, 2130969917};
		STYLEABLE_116 = new int[]{2130968927, 2130968928, 2130968929, 2130968930, 2130968931, 2130968933, 2130968934, 2130968935, 2130968936, 2130968937};
		STYLEABLE_117 = new int[]{2130968915, 2130968916, 2130968917, 2130968918, 2130968919, 2130968920, 2130968921, 2130969599, 2130969607, 2130969695, 2130969696};
		STYLEABLE_118 = new int[]{16843039, 16843040, 16843840, 2130968666, 2130968691, 2130968926, 2130969599, 2130969607};
		STYLEABLE_119 = new int[]{16842766, 16842788, 16843078, 16843486, 16843487, 2130969151, 2130969152, 2130969243, 2130969244, 2130969418, 2130969823, 2130969824, 2130969825, 2130969830, 2130969831, 2130969832, 2130969836, 2130969837, 2130969838, 2130969839, 2130969840, 2130969844, 2130969845, 2130969846, 2130969879, 2130969880, 2130969881, 2130969886, 2130969887, 2130969888};
		STYLEABLE_120 = new int[]{2130969636, 2130969637, 2130969638};
		STYLEABLE_121 = new int[]{16843039, 2130968612, 2130968639, 2130968663, 2130968666, 2130968667, 2130969017, 2130969400, 2130969599, 2130969607};
		STYLEABLE_122 = new int[]{16842930, 16843126, 16843131, 16843362, 2130969531};
		STYLEABLE_123 = new int[]{16842960, 2130968906};
		STYLEABLE_124 = new int[]{16843036, 16843156, 16843157, 16843158, 16843532, 16843533};
		STYLEABLE_125 = new int[]{16843161};
		STYLEABLE_126 = new int[]{2130968967};
		STYLEABLE_127 = new int[]{16843044, 16843045, 16843074, 2130969621, 2130969647, 2130969715, 2130969716, 2130969720, 2130969833, 2130969834, 2130969835, 2130969878, 2130969890, 2130969891};
		STYLEABLE_128 = new int[]{2130969906};
		STYLEABLE_129 = new int[]{16842754, 16842994, 16843087};
		// Position here cannot be derived from the value. Positions 0 to 21 hold 2130969723 to
		// 2130969744, so value minus 2130969723 happens to equal the index. Position 22 then holds
		// 2130969746, not 2130969745, and 2130969748 is skipped too, so index 26 reads 2130969751.
		STYLEABLE_130 = new int[]{2130969723, 2130969724, 2130969725, 2130969726, 2130969727, 2130969728, 2130969729, 2130969730, 2130969731, 2130969732, 2130969733, 2130969734, 2130969735, 2130969736, 2130969737, 2130969738, 2130969739, 2130969740, 2130969741, 2130969742, 2130969743, 2130969744, 2130969746, 2130969747, 2130969749, 2130969750, 2130969751};
		STYLEABLE_131 = new int[]{16842901, 16842902, 16842903, 16842904, 16842906, 16842907, 16843105, 16843106, 16843107, 16843108, 16843692, 16844165, 2130969119, 2130969129, 2130969756, 2130969811};
		STYLEABLE_132 = new int[]{2130969806};
		// STYLEABLE_133's seven leading smaller values take positions 0 to 6.
		// STYLEABLE_133_INDEX_7 therefore reads 2130968712, and positions 7 to 17 step through the
		// eleven consecutive values up to 2130968722.
		STYLEABLE_133 = new int[]{16842766, 16842906, 16843039, 16843071, 16843088, 16843095, 16843098, 2130968712, 2130968713, 2130968714, 2130968715, 2130968716, 2130968717, 2130968718, 2130968719, 2130968720, 2130968721, 2130968722, 2130968938, 2130968939, 2130968940, 2130968941, 2130968942, 2130968943, 2130968946, 2130968947, 2130969025, 2130969026, 2130969027, 2130969028, 2130969029, 2130969030, 2130969031, 2130969032, 2130969039, 2130969040, 2130969041, 2130969042, 2130969043, 2130969044, 2130969046, 2130969047, 2130969050, 2130969155, 2130969156, 2130969157, 2130969158, 2130969164, 2130969165, 2130969166, 2130969167, 2130969509, 2130969510, 2130969511, 2130969512, 2130969513, 2130969524, 2130969525, 2130969526, 2130969544, 2130969545, 2130969546, 2130969599, 2130969607, 2130969675, 2130969676, 2130969677, 2130969678, 2130969679, 2130969680, 2130969681, 2130969708, 2130969709, 2130969710};
		STYLEABLE_134 = new int[]{16842804, 2130969033, 2130969034};
		STYLEABLE_135 = new int[]{16842927, 16843072, 2130968730, 2130968825, 2130968826, 2130968909, 2130968910, 2130968911, 2130968912, 2130968913, 2130968914, 2130969344, 2130969346, 2130969401, 2130969410, 2130969473, 2130969474, 2130969531, 2130969703, 2130969705, 2130969706, 2130969850, 2130969854, 2130969855, 2130969856, 2130969857, 2130969858, 2130969859, 2130969861, 2130969862};
		STYLEABLE_136 = new int[]{16842804, 16842904, 16842965, 16842998, 16843071, 16843072, 16843087, 2130968666, 2130969617};
		STYLEABLE_137 = new int[]{16843552, 16843553, 16843554, 16843555, 16843556, 16843557, 16843558, 16843559, 16843560, 16843770, 16843840, 2130969892};
		STYLEABLE_138 = new int[]{16842960, 2130968655, 2130968902, 2130968903, 2130969011, 2130969251, 2130969463, 2130969514, 2130969674, 2130969893, 2130969895};
		STYLEABLE_139 = new int[]{2130968906, 2130969568, 2130969569, 2130969570, 2130969571};
		STYLEABLE_140 = new int[]{16842752, 16842970, 2130969499, 2130969502, 2130969821};
		STYLEABLE_141 = new int[]{16842964, 2130968666, 2130968667};
		STYLEABLE_142 = new int[]{16842948};
		// This is the last assignment, and once it completes the class is initialized and every
		// later read of STYLEABLE_1 to STYLEABLE_143 returns these arrays. The block is the only
		// place the fields are written, so a new set needs a new blank final declared above and
		// its own assignment here.
		STYLEABLE_143 = new int[]{16842960, 16842994, 16842995};
	}
}
