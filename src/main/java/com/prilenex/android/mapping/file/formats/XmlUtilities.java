/*
 * Classifies single characters and whole strings against the XML name grammar written out in the
 * comments, and rewrites arbitrary text into names that pass those checks. The character
 * predicates build on each other: inclusive range tests form the letter, digit, combining and
 * extender classes, and these combine into the two name-character classes. The string validators
 * apply those classes to every position of a string. The two converters fix the first character,
 * replace each invalid later character, then run the matching validator as a final gate and throw
 * a RuntimeException if it fails. There are no fields and no shared state, so the methods can be
 * called in any order.
 */
package com.prilenex.android.mapping.file.formats;

/**
 * Holder for static helpers only; the predicates report bad input by returning false, while
 * StringToNCName and StringToName throw RuntimeException when their result would not validate.
 */
public class XmlUtilities
{
	// Currently we do not issue any exceptions if the character specified is not a valid one.
	// We just return false.

	public XmlUtilities()
	{
		// Runs Object's constructor; the class has no fields to set and every method is static, so
		// an instance carries nothing and is not needed to call anything here.
		super();
	}

	/**
	 * Tests one UTF-16 code unit, not a full code point: a character above 0xFFFF arrives as two
	 * surrogate units in 0xD800-0xDFFF, which fall in the gap between the two ranges and return
	 * false, as do 0xFFFE, 0xFFFF and every value below 0x20 other than 0x9, 0xA and 0xD. Example:
	 * 0x09 matches the first test, 0x1F fails all five.
	 */
	public static boolean IsChar( char CharacterParameter )
	{
		// Character
		// ::=  #x9
		// | #xA
		// | #xD
		// | [#x20-#xD7FF]
		// | [#xE000-#xFFFD]

		return (
			(CharacterParameter == 0x9)
			|| (CharacterParameter == 0xA)
			|| (CharacterParameter == 0xD)
			|| IsBetween( CharacterParameter, (char)0x20, (char)0xD7FF )
			|| IsBetween( CharacterParameter, (char)0xE000, (char)0xFFFD ) );
	}

	/**
	 * Returns true when the character lies in any listed inclusive range or equals any listed
	 * single value; the || chain stops at the first hit, so an ASCII letter costs one or two
	 * IsBetween calls while a miss evaluates every term. Gaps matter: 0x00D7 lies between 0x00D6
	 * and 0x00D8, and 0x00F7 between 0x00F6 and 0x00F8, so both return false. The code list and
	 * the grammar comment above it are separate copies, so an edit to one has to be repeated in
	 * the other.
	 */
	public static boolean IsBaseChar( char CharacterParameter )
	{
		// BaseChar
		// ::=  [#x0041-#x005A]
		// | [#x0061-#x007A]
		// | [#x00C0-#x00D6]
		// | [#x00D8-#x00F6]
		// | [#x00F8-#x00FF]
		// | [#x0100-#x0131]
		// | [#x0134-#x013E]
		// | [#x0141-#x0148]
		// | [#x014A-#x017E]
		// | [#x0180-#x01C3]
		// | [#x01CD-#x01F0]
		// | [#x01F4-#x01F5]
		// | [#x01FA-#x0217]
		// | [#x0250-#x02A8]
		// | [#x02BB-#x02C1]
		// | #x0386
		// | [#x0388-#x038A]
		// | #x038C
		// | [#x038E-#x03A1]
		// | [#x03A3-#x03CE]
		// | [#x03D0-#x03D6]
		// | #x03DA
		// | #x03DC
		// | #x03DE
		// | #x03E0
		// | [#x03E2-#x03F3]
		// | [#x0401-#x040C]
		// | [#x040E-#x044F]
		// | [#x0451-#x045C]
		// | [#x045E-#x0481]
		// | [#x0490-#x04C4]
		// | [#x04C7-#x04C8]
		// | [#x04CB-#x04CC]
		// | [#x04D0-#x04EB]
		// | [#x04EE-#x04F5]
		// | [#x04F8-#x04F9]
		// | [#x0531-#x0556]
		// | #x0559
		// | [#x0561-#x0586]
		// | [#x05D0-#x05EA]
		// | [#x05F0-#x05F2]
		// | [#x0621-#x063A]
		// | [#x0641-#x064A]
		// | [#x0671-#x06B7]
		// | [#x06BA-#x06BE]
		// | [#x06C0-#x06CE]
		// | [#x06D0-#x06D3]
		// | #x06D5
		// | [#x06E5-#x06E6]
		// | [#x0905-#x0939]
		// | #x093D
		// | [#x0958-#x0961]
		// | [#x0985-#x098C]
		// | [#x098F-#x0990]
		// | [#x0993-#x09A8]
		// | [#x09AA-#x09B0]
		// | #x09B2
		// | [#x09B6-#x09B9]
		// | [#x09DC-#x09DD]
		// | [#x09DF-#x09E1]
		// | [#x09F0-#x09F1]
		// | [#x0A05-#x0A0A]
		// | [#x0A0F-#x0A10]
		// | [#x0A13-#x0A28]
		// | [#x0A2A-#x0A30]
		// | [#x0A32-#x0A33]
		// | [#x0A35-#x0A36]
		// | [#x0A38-#x0A39]
		// | [#x0A59-#x0A5C]
		// | #x0A5E
		// | [#x0A72-#x0A74]
		// | [#x0A85-#x0A8B]
		// | #x0A8D
		// | [#x0A8F-#x0A91]
		// | [#x0A93-#x0AA8]
		// | [#x0AAA-#x0AB0]
		// | [#x0AB2-#x0AB3]
		// | [#x0AB5-#x0AB9]
		// | #x0ABD
		// | #x0AE0
		// | [#x0B05-#x0B0C]
		// | [#x0B0F-#x0B10]
		// | [#x0B13-#x0B28]
		// | [#x0B2A-#x0B30]
		// | [#x0B32-#x0B33]
		// | [#x0B36-#x0B39]
		// | #x0B3D
		// | [#x0B5C-#x0B5D]
		// | [#x0B5F-#x0B61]
		// | [#x0B85-#x0B8A]
		// | [#x0B8E-#x0B90]
		// | [#x0B92-#x0B95]
		// | [#x0B99-#x0B9A]
		// | #x0B9C
		// | [#x0B9E-#x0B9F]
		// | [#x0BA3-#x0BA4]
		// | [#x0BA8-#x0BAA]
		// | [#x0BAE-#x0BB5]
		// | [#x0BB7-#x0BB9]
		// | [#x0C05-#x0C0C]
		// | [#x0C0E-#x0C10]
		// | [#x0C12-#x0C28]
		// | [#x0C2A-#x0C33]
		// | [#x0C35-#x0C39]
		// | [#x0C60-#x0C61]
		// | [#x0C85-#x0C8C]
		// | [#x0C8E-#x0C90]
		// | [#x0C92-#x0CA8]
		// | [#x0CAA-#x0CB3]
		// | [#x0CB5-#x0CB9]
		// | #x0CDE
		// | [#x0CE0-#x0CE1]
		// | [#x0D05-#x0D0C]
		// | [#x0D0E-#x0D10]
		// | [#x0D12-#x0D28]
		// | [#x0D2A-#x0D39]
		// | [#x0D60-#x0D61]
		// | [#x0E01-#x0E2E]
		// | #x0E30
		// | [#x0E32-#x0E33]
		// | [#x0E40-#x0E45]
		// | [#x0E81-#x0E82]
		// | #x0E84
		// | [#x0E87-#x0E88]
		// | #x0E8A
		// | #x0E8D
		// | [#x0E94-#x0E97]
		// | [#x0E99-#x0E9F]
		// | [#x0EA1-#x0EA3]
		// | #x0EA5
		// | #x0EA7
		// | [#x0EAA-#x0EAB]
		// | [#x0EAD-#x0EAE]
		// | #x0EB0
		// | [#x0EB2-#x0EB3]
		// | #x0EBD
		// | [#x0EC0-#x0EC4]
		// | [#x0F40-#x0F47]
		// | [#x0F49-#x0F69]
		// | [#x10A0-#x10C5]
		// | [#x10D0-#x10F6]
		// | #x1100
		// | [#x1102-#x1103]
		// | [#x1105-#x1107]
		// | #x1109
		// | [#x110B-#x110C]
		// | [#x110E-#x1112]
		// | #x113C
		// | #x113E
		// | #x1140
		// | #x114C
		// | #x114E
		// | #x1150
		// | [#x1154-#x1155]
		// | #x1159
		// | [#x115F-#x1161]
		// | #x1163
		// | #x1165
		// | #x1167
		// | #x1169
		// | [#x116D-#x116E]
		// | [#x1172-#x1173]
		// | #x1175
		// | #x119E
		// | #x11A8
		// | #x11AB
		// | [#x11AE-#x11AF]
		// | [#x11B7-#x11B8]
		// | #x11BA
		// | [#x11BC-#x11C2]
		// | #x11EB
		// | #x11F0
		// | #x11F9
		// | [#x1E00-#x1E9B]
		// | [#x1EA0-#x1EF9]
		// | [#x1F00-#x1F15]
		// | [#x1F18-#x1F1D]
		// | [#x1F20-#x1F45]
		// | [#x1F48-#x1F4D]
		// | [#x1F50-#x1F57]
		// | #x1F59
		// | #x1F5B
		// | #x1F5D
		// | [#x1F5F-#x1F7D]
		// | [#x1F80-#x1FB4]
		// | [#x1FB6-#x1FBC]
		// | #x1FBE
		// | [#x1FC2-#x1FC4]
		// | [#x1FC6-#x1FCC]
		// | [#x1FD0-#x1FD3]
		// | [#x1FD6-#x1FDB]
		// | [#x1FE0-#x1FEC]
		// | [#x1FF2-#x1FF4]
		// | [#x1FF6-#x1FFC]
		// | #x2126
		// | [#x212A-#x212B]
		// | #x212E
		// | [#x2180-#x2182]
		// | [#x3041-#x3094]
		// | [#x30A1-#x30FA]
		// | [#x3105-#x312C]
		// | [#xAC00-#xD7A3]

		return (
			IsBetween( CharacterParameter, (char)0x0041, (char)0x005A )
			|| IsBetween( CharacterParameter, (char)0x0061, (char)0x007A )
			|| IsBetween( CharacterParameter, (char)0x00C0, (char)0x00D6 )
			|| IsBetween( CharacterParameter, (char)0x00D8, (char)0x00F6 )
			|| IsBetween( CharacterParameter, (char)0x00F8, (char)0x00FF )
			|| IsBetween( CharacterParameter, (char)0x0100, (char)0x0131 )
			|| IsBetween( CharacterParameter, (char)0x0134, (char)0x013E )
			|| IsBetween( CharacterParameter, (char)0x0141, (char)0x0148 )
			|| IsBetween( CharacterParameter, (char)0x014A, (char)0x017E )
			|| IsBetween( CharacterParameter, (char)0x0180, (char)0x01C3 )
			|| IsBetween( CharacterParameter, (char)0x01CD, (char)0x01F0 )
			|| IsBetween( CharacterParameter, (char)0x01F4, (char)0x01F5 )
			|| IsBetween( CharacterParameter, (char)0x01FA, (char)0x0217 )
			|| IsBetween( CharacterParameter, (char)0x0250, (char)0x02A8 )
			|| IsBetween( CharacterParameter, (char)0x02BB, (char)0x02C1 )
			|| (CharacterParameter == 0x0386)
			|| IsBetween( CharacterParameter, (char)0x0388, (char)0x038A )
			|| (CharacterParameter == 0x038C)
			|| IsBetween( CharacterParameter, (char)0x038E, (char)0x03A1 )
			|| IsBetween( CharacterParameter, (char)0x03A3, (char)0x03CE )
			|| IsBetween( CharacterParameter, (char)0x03D0, (char)0x03D6 )
			|| (CharacterParameter == 0x03DA)
			|| (CharacterParameter == 0x03DC)
			|| (CharacterParameter == 0x03DE)
			|| (CharacterParameter == 0x03E0)
			|| IsBetween( CharacterParameter, (char)0x03E2, (char)0x03F3 )
			|| IsBetween( CharacterParameter, (char)0x0401, (char)0x040C )
			|| IsBetween( CharacterParameter, (char)0x040E, (char)0x044F )
			|| IsBetween( CharacterParameter, (char)0x0451, (char)0x045C )
			|| IsBetween( CharacterParameter, (char)0x045E, (char)0x0481 )
			|| IsBetween( CharacterParameter, (char)0x0490, (char)0x04C4 )
			|| IsBetween( CharacterParameter, (char)0x04C7, (char)0x04C8 )
			|| IsBetween( CharacterParameter, (char)0x04CB, (char)0x04CC )
			|| IsBetween( CharacterParameter, (char)0x04D0, (char)0x04EB )
			|| IsBetween( CharacterParameter, (char)0x04EE, (char)0x04F5 )
			|| IsBetween( CharacterParameter, (char)0x04F8, (char)0x04F9 )
			|| IsBetween( CharacterParameter, (char)0x0531, (char)0x0556 )
			|| (CharacterParameter == 0x0559)
			|| IsBetween( CharacterParameter, (char)0x0561, (char)0x0586 )
			|| IsBetween( CharacterParameter, (char)0x05D0, (char)0x05EA )
			|| IsBetween( CharacterParameter, (char)0x05F0, (char)0x05F2 )
			|| IsBetween( CharacterParameter, (char)0x0621, (char)0x063A )
			|| IsBetween( CharacterParameter, (char)0x0641, (char)0x064A )
			|| IsBetween( CharacterParameter, (char)0x0671, (char)0x06B7 )
			|| IsBetween( CharacterParameter, (char)0x06BA, (char)0x06BE )
			|| IsBetween( CharacterParameter, (char)0x06C0, (char)0x06CE )
			|| IsBetween( CharacterParameter, (char)0x06D0, (char)0x06D3 )
			|| (CharacterParameter == 0x06D5)
			|| IsBetween( CharacterParameter, (char)0x06E5, (char)0x06E6 )
			|| IsBetween( CharacterParameter, (char)0x0905, (char)0x0939 )
			|| (CharacterParameter == 0x093D)
			|| IsBetween( CharacterParameter, (char)0x0958, (char)0x0961 )
			|| IsBetween( CharacterParameter, (char)0x0985, (char)0x098C )
			|| IsBetween( CharacterParameter, (char)0x098F, (char)0x0990 )
			|| IsBetween( CharacterParameter, (char)0x0993, (char)0x09A8 )
			|| IsBetween( CharacterParameter, (char)0x09AA, (char)0x09B0 )
			|| (CharacterParameter == 0x09B2)
			|| IsBetween( CharacterParameter, (char)0x09B6, (char)0x09B9 )
			|| IsBetween( CharacterParameter, (char)0x09DC, (char)0x09DD )
			|| IsBetween( CharacterParameter, (char)0x09DF, (char)0x09E1 )
			|| IsBetween( CharacterParameter, (char)0x09F0, (char)0x09F1 )
			|| IsBetween( CharacterParameter, (char)0x0A05, (char)0x0A0A )
			|| IsBetween( CharacterParameter, (char)0x0A0F, (char)0x0A10 )
			|| IsBetween( CharacterParameter, (char)0x0A13, (char)0x0A28 )
			|| IsBetween( CharacterParameter, (char)0x0A2A, (char)0x0A30 )
			|| IsBetween( CharacterParameter, (char)0x0A32, (char)0x0A33 )
			|| IsBetween( CharacterParameter, (char)0x0A35, (char)0x0A36 )
			|| IsBetween( CharacterParameter, (char)0x0A38, (char)0x0A39 )
			|| IsBetween( CharacterParameter, (char)0x0A59, (char)0x0A5C )
			|| (CharacterParameter == 0x0A5E)
			|| IsBetween( CharacterParameter, (char)0x0A72, (char)0x0A74 )
			|| IsBetween( CharacterParameter, (char)0x0A85, (char)0x0A8B )
			|| (CharacterParameter == 0x0A8D)
			|| IsBetween( CharacterParameter, (char)0x0A8F, (char)0x0A91 )
			|| IsBetween( CharacterParameter, (char)0x0A93, (char)0x0AA8 )
			|| IsBetween( CharacterParameter, (char)0x0AAA, (char)0x0AB0 )
			|| IsBetween( CharacterParameter, (char)0x0AB2, (char)0x0AB3 )
			|| IsBetween( CharacterParameter, (char)0x0AB5, (char)0x0AB9 )
			|| (CharacterParameter == 0x0ABD)
			|| (CharacterParameter == 0x0AE0)
			|| IsBetween( CharacterParameter, (char)0x0B05, (char)0x0B0C )
			|| IsBetween( CharacterParameter, (char)0x0B0F, (char)0x0B10 )
			|| IsBetween( CharacterParameter, (char)0x0B13, (char)0x0B28 )
			|| IsBetween( CharacterParameter, (char)0x0B2A, (char)0x0B30 )
			|| IsBetween( CharacterParameter, (char)0x0B32, (char)0x0B33 )
			|| IsBetween( CharacterParameter, (char)0x0B36, (char)0x0B39 )
			|| (CharacterParameter == 0x0B3D)
			|| IsBetween( CharacterParameter, (char)0x0B5C, (char)0x0B5D )
			|| IsBetween( CharacterParameter, (char)0x0B5F, (char)0x0B61 )
			|| IsBetween( CharacterParameter, (char)0x0B85, (char)0x0B8A )
			|| IsBetween( CharacterParameter, (char)0x0B8E, (char)0x0B90 )
			|| IsBetween( CharacterParameter, (char)0x0B92, (char)0x0B95 )
			|| IsBetween( CharacterParameter, (char)0x0B99, (char)0x0B9A )
			|| (CharacterParameter == 0x0B9C)
			|| IsBetween( CharacterParameter, (char)0x0B9E, (char)0x0B9F )
			|| IsBetween( CharacterParameter, (char)0x0BA3, (char)0x0BA4 )
			|| IsBetween( CharacterParameter, (char)0x0BA8, (char)0x0BAA )
			|| IsBetween( CharacterParameter, (char)0x0BAE, (char)0x0BB5 )
			|| IsBetween( CharacterParameter, (char)0x0BB7, (char)0x0BB9 )
			|| IsBetween( CharacterParameter, (char)0x0C05, (char)0x0C0C )
			|| IsBetween( CharacterParameter, (char)0x0C0E, (char)0x0C10 )
			|| IsBetween( CharacterParameter, (char)0x0C12, (char)0x0C28 )
			|| IsBetween( CharacterParameter, (char)0x0C2A, (char)0x0C33 )
			|| IsBetween( CharacterParameter, (char)0x0C35, (char)0x0C39 )
			|| IsBetween( CharacterParameter, (char)0x0C60, (char)0x0C61 )
			|| IsBetween( CharacterParameter, (char)0x0C85, (char)0x0C8C )
			|| IsBetween( CharacterParameter, (char)0x0C8E, (char)0x0C90 )
			|| IsBetween( CharacterParameter, (char)0x0C92, (char)0x0CA8 )
			|| IsBetween( CharacterParameter, (char)0x0CAA, (char)0x0CB3 )
			|| IsBetween( CharacterParameter, (char)0x0CB5, (char)0x0CB9 )
			|| (CharacterParameter == 0x0CDE)
			|| IsBetween( CharacterParameter, (char)0x0CE0, (char)0x0CE1 )
			|| IsBetween( CharacterParameter, (char)0x0D05, (char)0x0D0C )
			|| IsBetween( CharacterParameter, (char)0x0D0E, (char)0x0D10 )
			|| IsBetween( CharacterParameter, (char)0x0D12, (char)0x0D28 )
			|| IsBetween( CharacterParameter, (char)0x0D2A, (char)0x0D39 )
			|| IsBetween( CharacterParameter, (char)0x0D60, (char)0x0D61 )
			|| IsBetween( CharacterParameter, (char)0x0E01, (char)0x0E2E )
			|| (CharacterParameter == 0x0E30)
			|| IsBetween( CharacterParameter, (char)0x0E32, (char)0x0E33 )
			|| IsBetween( CharacterParameter, (char)0x0E40, (char)0x0E45 )
			|| IsBetween( CharacterParameter, (char)0x0E81, (char)0x0E82 )
			|| (CharacterParameter == 0x0E84)
			|| IsBetween( CharacterParameter, (char)0x0E87, (char)0x0E88 )
			|| (CharacterParameter == 0x0E8A)
			|| (CharacterParameter == 0x0E8D)
			|| IsBetween( CharacterParameter, (char)0x0E94, (char)0x0E97 )
			|| IsBetween( CharacterParameter, (char)0x0E99, (char)0x0E9F )
			|| IsBetween( CharacterParameter, (char)0x0EA1, (char)0x0EA3 )
			|| (CharacterParameter == 0x0EA5)
			|| (CharacterParameter == 0x0EA7)
			|| IsBetween( CharacterParameter, (char)0x0EAA, (char)0x0EAB )
			|| IsBetween( CharacterParameter, (char)0x0EAD, (char)0x0EAE )
			|| (CharacterParameter == 0x0EB0)
			|| IsBetween( CharacterParameter, (char)0x0EB2, (char)0x0EB3 )
			|| (CharacterParameter == 0x0EBD)
			|| IsBetween( CharacterParameter, (char)0x0EC0, (char)0x0EC4 )
			|| IsBetween( CharacterParameter, (char)0x0F40, (char)0x0F47 )
			|| IsBetween( CharacterParameter, (char)0x0F49, (char)0x0F69 )
			|| IsBetween( CharacterParameter, (char)0x10A0, (char)0x10C5 )
			|| IsBetween( CharacterParameter, (char)0x10D0, (char)0x10F6 )
			|| (CharacterParameter == 0x1100)
			|| IsBetween( CharacterParameter, (char)0x1102, (char)0x1103 )
			|| IsBetween( CharacterParameter, (char)0x1105, (char)0x1107 )
			|| (CharacterParameter == 0x1109)
			|| IsBetween( CharacterParameter, (char)0x110B, (char)0x110C )
			|| IsBetween( CharacterParameter, (char)0x110E, (char)0x1112 )
			|| (CharacterParameter == 0x113C)
			|| (CharacterParameter == 0x113E)
			|| (CharacterParameter == 0x1140)
			|| (CharacterParameter == 0x114C)
			|| (CharacterParameter == 0x114E)
			|| (CharacterParameter == 0x1150)
			|| IsBetween( CharacterParameter, (char)0x1154, (char)0x1155 )
			|| (CharacterParameter == 0x1159)
			|| IsBetween( CharacterParameter, (char)0x115F, (char)0x1161 )
			|| (CharacterParameter == 0x1163)
			|| (CharacterParameter == 0x1165)
			|| (CharacterParameter == 0x1167)
			|| (CharacterParameter == 0x1169)
			|| IsBetween( CharacterParameter, (char)0x116D, (char)0x116E )
			|| IsBetween( CharacterParameter, (char)0x1172, (char)0x1173 )
			|| (CharacterParameter == 0x1175)
			|| (CharacterParameter == 0x119E)
			|| (CharacterParameter == 0x11A8)
			|| (CharacterParameter == 0x11AB)
			|| IsBetween( CharacterParameter, (char)0x11AE, (char)0x11AF )
			|| IsBetween( CharacterParameter, (char)0x11B7, (char)0x11B8 )
			|| (CharacterParameter == 0x11BA)
			|| IsBetween( CharacterParameter, (char)0x11BC, (char)0x11C2 )
			|| (CharacterParameter == 0x11EB)
			|| (CharacterParameter == 0x11F0)
			|| (CharacterParameter == 0x11F9)
			|| IsBetween( CharacterParameter, (char)0x1E00, (char)0x1E9B )
			|| IsBetween( CharacterParameter, (char)0x1EA0, (char)0x1EF9 )
			|| IsBetween( CharacterParameter, (char)0x1F00, (char)0x1F15 )
			|| IsBetween( CharacterParameter, (char)0x1F18, (char)0x1F1D )
			|| IsBetween( CharacterParameter, (char)0x1F20, (char)0x1F45 )
			|| IsBetween( CharacterParameter, (char)0x1F48, (char)0x1F4D )
			|| IsBetween( CharacterParameter, (char)0x1F50, (char)0x1F57 )
			|| (CharacterParameter == 0x1F59)
			|| (CharacterParameter == 0x1F5B)
			|| (CharacterParameter == 0x1F5D)
			|| IsBetween( CharacterParameter, (char)0x1F5F, (char)0x1F7D )
			|| IsBetween( CharacterParameter, (char)0x1F80, (char)0x1FB4 )
			|| IsBetween( CharacterParameter, (char)0x1FB6, (char)0x1FBC )
			|| (CharacterParameter == 0x1FBE)
			|| IsBetween( CharacterParameter, (char)0x1FC2, (char)0x1FC4 )
			|| IsBetween( CharacterParameter, (char)0x1FC6, (char)0x1FCC )
			|| IsBetween( CharacterParameter, (char)0x1FD0, (char)0x1FD3 )
			|| IsBetween( CharacterParameter, (char)0x1FD6, (char)0x1FDB )
			|| IsBetween( CharacterParameter, (char)0x1FE0, (char)0x1FEC )
			|| IsBetween( CharacterParameter, (char)0x1FF2, (char)0x1FF4 )
			|| IsBetween( CharacterParameter, (char)0x1FF6, (char)0x1FFC )
			|| (CharacterParameter == 0x2126)
			|| IsBetween( CharacterParameter, (char)0x212A, (char)0x212B )
			|| (CharacterParameter == 0x212E)
			|| IsBetween( CharacterParameter, (char)0x2180, (char)0x2182 )
			|| IsBetween( CharacterParameter, (char)0x3041, (char)0x3094 )
			|| IsBetween( CharacterParameter, (char)0x30A1, (char)0x30FA )
			|| IsBetween( CharacterParameter, (char)0x3105, (char)0x312C )
			|| IsBetween( CharacterParameter, (char)0xAC00, (char)0xD7A3 ) );
	}

	/**
	 * Compares the char values numerically after promotion to int, so matching is by code unit
	 * with no locale or case folding. Example: IsBetween('Z', 0x41, 0x5A) is true because 0x5A
	 * equals the upper bound. If the lower bound is greater than the higher one no character can
	 * match, so every range passed in by the callers must be written low first.
	 */
	private static boolean IsBetween(
		char TheCharacter,
		char LowerTheBand,
		char HigherBand )
	{
		// Both bounds are inclusive

		return ( (TheCharacter >= LowerTheBand) && (TheCharacter <= HigherBand) );
	}

	/**
	 * True for the single value 0x3007 and for two inclusive ranges; the large 0x4E00-0x9FA5 block
	 * costs only one pair of comparisons. Any ideograph above 0xFFFF reaches this method as
	 * surrogate units and returns false.
	 */
	public static boolean IsIdeographic( char CharacterParameter )
	{
		// Ideographic
		// ::=  [#x4E00-#x9FA5]
		// | #x3007
		// | [#x3021-#x3029]

		return (
			IsBetween( CharacterParameter, (char)0x4E00, (char)0x9FA5 )
			|| (CharacterParameter == 0x3007)
			|| IsBetween( CharacterParameter, (char)0x3021, (char)0x3029 ) );
	}

	/**
	 * Union of IsBaseChar and IsIdeographic, with base characters tested first; digits, '_', ':'
	 * and combining marks are not letters here, which is why IsValidName, IsValidNCName and the
	 * converters accept '_' and ':' by separate tests when judging a first character.
	 */
	public static boolean IsLetter( char CharacterParameter )
	{
		// Letter
		// ::=  BaseChar | Ideographic

		return (
			IsBaseChar( CharacterParameter )
			|| IsIdeographic( CharacterParameter ) );
	}

	/**
	 * Covers fifteen inclusive ranges, each of ten values except 0x0BE7-0x0BEF, which has nine.
	 * Example: '7' is 0x37 and matches the first range. Because IsLetter excludes every one of
	 * these, a digit is accepted at later positions of a name through IsNCNameChar but rejected as
	 * its first character.
	 */
	public static boolean IsDigit( char CharacterParameter )
	{
		// Digit
		// ::=  [#x0030-#x0039]
		// | [#x0660-#x0669]
		// | [#x06F0-#x06F9]
		// | [#x0966-#x096F]
		// | [#x09E6-#x09EF]
		// | [#x0A66-#x0A6F]
		// | [#x0AE6-#x0AEF]
		// | [#x0B66-#x0B6F]
		// | [#x0BE7-#x0BEF]
		// | [#x0C66-#x0C6F]
		// | [#x0CE6-#x0CEF]
		// | [#x0D66-#x0D6F]
		// | [#x0E50-#x0E59]
		// | [#x0ED0-#x0ED9]
		// | [#x0F20-#x0F29]

		return (
			IsBetween( CharacterParameter, (char)0x0030, (char)0x0039 )
			|| IsBetween( CharacterParameter, (char)0x0660, (char)0x0669 )
			|| IsBetween( CharacterParameter, (char)0x06F0, (char)0x06F9 )
			|| IsBetween( CharacterParameter, (char)0x0966, (char)0x096F )
			|| IsBetween( CharacterParameter, (char)0x09E6, (char)0x09EF )
			|| IsBetween( CharacterParameter, (char)0x0A66, (char)0x0A6F )
			|| IsBetween( CharacterParameter, (char)0x0AE6, (char)0x0AEF )
			|| IsBetween( CharacterParameter, (char)0x0B66, (char)0x0B6F )
			|| IsBetween( CharacterParameter, (char)0x0BE7, (char)0x0BEF )
			|| IsBetween( CharacterParameter, (char)0x0C66, (char)0x0C6F )
			|| IsBetween( CharacterParameter, (char)0x0CE6, (char)0x0CEF )
			|| IsBetween( CharacterParameter, (char)0x0D66, (char)0x0D6F )
			|| IsBetween( CharacterParameter, (char)0x0E50, (char)0x0E59 )
			|| IsBetween( CharacterParameter, (char)0x0ED0, (char)0x0ED9 )
			|| IsBetween( CharacterParameter, (char)0x0F20, (char)0x0F29 ) );
	}

	/**
	 * Matches marks that may appear after a name's first character, using the same || chain of
	 * inclusive ranges and single values as the other classes. Example: 0x0301 lies in the first
	 * range, while 0x0346 is one past its end and, lying below every later entry, returns false.
	 * Some neighbouring entries touch, such as 0x06D6-0x06DC and 0x06DD-0x06DF, which together
	 * cover 0x06D6-0x06DF.
	 */
	public static boolean IsCombiningChar( char CharacterParameter )
	{
		// CombiningChar
		// ::=  [#x0300-#x0345]
		// | [#x0360-#x0361]
		// | [#x0483-#x0486]
		// | [#x0591-#x05A1]
		// | [#x05A3-#x05B9]
		// | [#x05BB-#x05BD]
		// | #x05BF
		// | [#x05C1-#x05C2]
		// | #x05C4
		// | [#x064B-#x0652]
		// | #x0670
		// | [#x06D6-#x06DC]
		// | [#x06DD-#x06DF]
		// | [#x06E0-#x06E4]
		// | [#x06E7-#x06E8]
		// | [#x06EA-#x06ED]
		// | [#x0901-#x0903]
		// | #x093C
		// | [#x093E-#x094C]
		// | #x094D
		// | [#x0951-#x0954]
		// | [#x0962-#x0963]
		// | [#x0981-#x0983]
		// | #x09BC
		// | #x09BE
		// | #x09BF
		// | [#x09C0-#x09C4]
		// | [#x09C7-#x09C8]
		// | [#x09CB-#x09CD]
		// | #x09D7
		// | [#x09E2-#x09E3]
		// | #x0A02
		// | #x0A3C
		// | #x0A3E
		// | #x0A3F
		// | [#x0A40-#x0A42]
		// | [#x0A47-#x0A48]
		// | [#x0A4B-#x0A4D]
		// | [#x0A70-#x0A71]
		// | [#x0A81-#x0A83]
		// | #x0ABC
		// | [#x0ABE-#x0AC5]
		// | [#x0AC7-#x0AC9]
		// | [#x0ACB-#x0ACD]
		// | [#x0B01-#x0B03]
		// | #x0B3C
		// | [#x0B3E-#x0B43]
		// | [#x0B47-#x0B48]
		// | [#x0B4B-#x0B4D]
		// | [#x0B56-#x0B57]
		// | [#x0B82-#x0B83]
		// | [#x0BBE-#x0BC2]
		// | [#x0BC6-#x0BC8]
		// | [#x0BCA-#x0BCD]
		// | #x0BD7
		// | [#x0C01-#x0C03]
		// | [#x0C3E-#x0C44]
		// | [#x0C46-#x0C48]
		// | [#x0C4A-#x0C4D]
		// | [#x0C55-#x0C56]
		// | [#x0C82-#x0C83]
		// | [#x0CBE-#x0CC4]
		// | [#x0CC6-#x0CC8]
		// | [#x0CCA-#x0CCD]
		// | [#x0CD5-#x0CD6]
		// | [#x0D02-#x0D03]
		// | [#x0D3E-#x0D43]
		// | [#x0D46-#x0D48]
		// | [#x0D4A-#x0D4D]
		// | #x0D57
		// | #x0E31
		// | [#x0E34-#x0E3A]
		// | [#x0E47-#x0E4E]
		// | #x0EB1
		// | [#x0EB4-#x0EB9]
		// | [#x0EBB-#x0EBC]
		// | [#x0EC8-#x0ECD]
		// | [#x0F18-#x0F19]
		// | #x0F35
		// | #x0F37
		// | #x0F39
		// | #x0F3E
		// | #x0F3F
		// | [#x0F71-#x0F84]
		// | [#x0F86-#x0F8B]
		// | [#x0F90-#x0F95]
		// | #x0F97
		// | [#x0F99-#x0FAD]
		// | [#x0FB1-#x0FB7]
		// | #x0FB9
		// | [#x20D0-#x20DC]
		// | #x20E1
		// | [#x302A-#x302F]
		// | #x3099
		// | #x309A

		return (
			IsBetween( CharacterParameter, (char)0x0300, (char)0x0345 )
			|| IsBetween( CharacterParameter, (char)0x0360, (char)0x0361 )
			|| IsBetween( CharacterParameter, (char)0x0483, (char)0x0486 )
			|| IsBetween( CharacterParameter, (char)0x0591, (char)0x05A1 )
			|| IsBetween( CharacterParameter, (char)0x05A3, (char)0x05B9 )
			|| IsBetween( CharacterParameter, (char)0x05BB, (char)0x05BD )
			|| (CharacterParameter == 0x05BF)
			|| IsBetween( CharacterParameter, (char)0x05C1, (char)0x05C2 )
			|| (CharacterParameter == 0x05C4)
			|| IsBetween( CharacterParameter, (char)0x064B, (char)0x0652 )
			|| (CharacterParameter == 0x0670)
			|| IsBetween( CharacterParameter, (char)0x06D6, (char)0x06DC )
			|| IsBetween( CharacterParameter, (char)0x06DD, (char)0x06DF )
			|| IsBetween( CharacterParameter, (char)0x06E0, (char)0x06E4 )
			|| IsBetween( CharacterParameter, (char)0x06E7, (char)0x06E8 )
			|| IsBetween( CharacterParameter, (char)0x06EA, (char)0x06ED )
			|| IsBetween( CharacterParameter, (char)0x0901, (char)0x0903 )
			|| (CharacterParameter == 0x093C)
			|| IsBetween( CharacterParameter, (char)0x093E, (char)0x094C )
			|| (CharacterParameter == 0x094D)
			|| IsBetween( CharacterParameter, (char)0x0951, (char)0x0954 )
			|| IsBetween( CharacterParameter, (char)0x0962, (char)0x0963 )
			|| IsBetween( CharacterParameter, (char)0x0981, (char)0x0983 )
			|| (CharacterParameter == 0x09BC)
			|| (CharacterParameter == 0x09BE)
			|| (CharacterParameter == 0x09BF)
			|| IsBetween( CharacterParameter, (char)0x09C0, (char)0x09C4 )
			|| IsBetween( CharacterParameter, (char)0x09C7, (char)0x09C8 )
			|| IsBetween( CharacterParameter, (char)0x09CB, (char)0x09CD )
			|| (CharacterParameter == 0x09D7)
			|| IsBetween( CharacterParameter, (char)0x09E2, (char)0x09E3 )
			|| (CharacterParameter == 0x0A02)
			|| (CharacterParameter == 0x0A3C)
			|| (CharacterParameter == 0x0A3E)
			|| (CharacterParameter == 0x0A3F)
			|| IsBetween( CharacterParameter, (char)0x0A40, (char)0x0A42 )
			|| IsBetween( CharacterParameter, (char)0x0A47, (char)0x0A48 )
			|| IsBetween( CharacterParameter, (char)0x0A4B, (char)0x0A4D )
			|| IsBetween( CharacterParameter, (char)0x0A70, (char)0x0A71 )
			|| IsBetween( CharacterParameter, (char)0x0A81, (char)0x0A83 )
			|| (CharacterParameter == 0x0ABC)
			|| IsBetween( CharacterParameter, (char)0x0ABE, (char)0x0AC5 )
			|| IsBetween( CharacterParameter, (char)0x0AC7, (char)0x0AC9 )
			|| IsBetween( CharacterParameter, (char)0x0ACB, (char)0x0ACD )
			|| IsBetween( CharacterParameter, (char)0x0B01, (char)0x0B03 )
			|| (CharacterParameter == 0x0B3C)
			|| IsBetween( CharacterParameter, (char)0x0B3E, (char)0x0B43 )
			|| IsBetween( CharacterParameter, (char)0x0B47, (char)0x0B48 )
			|| IsBetween( CharacterParameter, (char)0x0B4B, (char)0x0B4D )
			|| IsBetween( CharacterParameter, (char)0x0B56, (char)0x0B57 )
			|| IsBetween( CharacterParameter, (char)0x0B82, (char)0x0B83 )
			|| IsBetween( CharacterParameter, (char)0x0BBE, (char)0x0BC2 )
			|| IsBetween( CharacterParameter, (char)0x0BC6, (char)0x0BC8 )
			|| IsBetween( CharacterParameter, (char)0x0BCA, (char)0x0BCD )
			|| (CharacterParameter == 0x0BD7)
			|| IsBetween( CharacterParameter, (char)0x0C01, (char)0x0C03 )
			|| IsBetween( CharacterParameter, (char)0x0C3E, (char)0x0C44 )
			|| IsBetween( CharacterParameter, (char)0x0C46, (char)0x0C48 )
			|| IsBetween( CharacterParameter, (char)0x0C4A, (char)0x0C4D )
			|| IsBetween( CharacterParameter, (char)0x0C55, (char)0x0C56 )
			|| IsBetween( CharacterParameter, (char)0x0C82, (char)0x0C83 )
			|| IsBetween( CharacterParameter, (char)0x0CBE, (char)0x0CC4 )
			|| IsBetween( CharacterParameter, (char)0x0CC6, (char)0x0CC8 )
			|| IsBetween( CharacterParameter, (char)0x0CCA, (char)0x0CCD )
			|| IsBetween( CharacterParameter, (char)0x0CD5, (char)0x0CD6 )
			|| IsBetween( CharacterParameter, (char)0x0D02, (char)0x0D03 )
			|| IsBetween( CharacterParameter, (char)0x0D3E, (char)0x0D43 )
			|| IsBetween( CharacterParameter, (char)0x0D46, (char)0x0D48 )
			|| IsBetween( CharacterParameter, (char)0x0D4A, (char)0x0D4D )
			|| (CharacterParameter == 0x0D57)
			|| (CharacterParameter == 0x0E31)
			|| IsBetween( CharacterParameter, (char)0x0E34, (char)0x0E3A )
			|| IsBetween( CharacterParameter, (char)0x0E47, (char)0x0E4E )
			|| (CharacterParameter == 0x0EB1)
			|| IsBetween( CharacterParameter, (char)0x0EB4, (char)0x0EB9 )
			|| IsBetween( CharacterParameter, (char)0x0EBB, (char)0x0EBC )
			|| IsBetween( CharacterParameter, (char)0x0EC8, (char)0x0ECD )
			|| IsBetween( CharacterParameter, (char)0x0F18, (char)0x0F19 )
			|| (CharacterParameter == 0x0F35)
			|| (CharacterParameter == 0x0F37)
			|| (CharacterParameter == 0x0F39)
			|| (CharacterParameter == 0x0F3E)
			|| (CharacterParameter == 0x0F3F)
			|| IsBetween( CharacterParameter, (char)0x0F71, (char)0x0F84 )
			|| IsBetween( CharacterParameter, (char)0x0F86, (char)0x0F8B )
			|| IsBetween( CharacterParameter, (char)0x0F90, (char)0x0F95 )
			|| (CharacterParameter == 0x0F97)
			|| IsBetween( CharacterParameter, (char)0x0F99, (char)0x0FAD )
			|| IsBetween( CharacterParameter, (char)0x0FB1, (char)0x0FB7 )
			|| (CharacterParameter == 0x0FB9)
			|| IsBetween( CharacterParameter, (char)0x20D0, (char)0x20DC )
			|| (CharacterParameter == 0x20E1)
			|| IsBetween( CharacterParameter, (char)0x302A, (char)0x302F )
			|| (CharacterParameter == 0x3099)
			|| (CharacterParameter == 0x309A) );
	}

	/**
	 * Eight single values and three short ranges. Below 0x0100 only 0x00B7 matches, so among ASCII
	 * and Latin-1 text this class adds just that one character to the set of name characters.
	 */
	public static boolean IsExtender( char CharacterParameter )
	{
		// Extender
		// ::=  #x00B7
		// | #x02D0
		// | #x02D1
		// | #x0387
		// | #x0640
		// | #x0E46
		// | #x0EC6
		// | #x3005
		// | [#x3031-#x3035]
		// | [#x309D-#x309E]
		// | [#x30FC-#x30FE]

		return (
			(CharacterParameter == 0x00B7)
			|| (CharacterParameter == 0x02D0)
			|| (CharacterParameter == 0x02D1)
			|| (CharacterParameter == 0x0387)
			|| (CharacterParameter == 0x0640)
			|| (CharacterParameter == 0x0E46)
			|| (CharacterParameter == 0x0EC6)
			|| (CharacterParameter == 0x3005)
			|| IsBetween( CharacterParameter, (char)0x3031, (char)0x3035 )
			|| IsBetween( CharacterParameter, (char)0x309D, (char)0x309E )
			|| IsBetween( CharacterParameter, (char)0x30FC, (char)0x30FE ) );
	}

	/**
	 * Everything accepted after the first character of a colon-free name: the letter, digit,
	 * combining and extender classes plus '.', '-' and '_'. The colon is absent, so IsValidNCName
	 * rejects it at every position and StringToNCName replaces each ':' after index 0.
	 */
	public static boolean IsNCNameChar( char CharacterParameter )
	{
		// NCNameChar
		// ::=  Letter | Digit | '.' | '-' | '_' | CombiningChar | Extender

		return (
			IsLetter( CharacterParameter )
			|| IsDigit( CharacterParameter )
			|| (CharacterParameter == '.')
			|| (CharacterParameter == '-')
			|| (CharacterParameter == '_')
			|| IsCombiningChar( CharacterParameter )
			|| IsExtender( CharacterParameter ) );
	}

	/**
	 * Adds only ':' to IsNCNameChar, so the two classes differ by that single character. Example:
	 * "a:b" passes IsValidName but fails IsValidNCName at index 1.
	 */
	public static boolean IsNameChar( char CharacterParameter )
	{
		// NameChar
		// ::=  NCNameChar | ':'

		return (
			IsNCNameChar( CharacterParameter )
			|| (CharacterParameter == ':') );
	}

	/**
	 * Checks a whole string in three stages: length at least one, first character a letter, '_' or
	 * ':', and every later character a name character. A null argument throws NullPointerException
	 * from length(), and an empty string returns false. Examples: "x-1" is true, "-x" fails the
	 * first-character test, and "1a" fails because digits are not letters.
	 */
	public static boolean IsValidName( String StringToCheckParameter )
	{
		// Holds the running verdict; each stage runs only while it is still true, and whatever it
		// holds when control reaches the end is the result.
		boolean IsValidName;
		// Determining whether we have a valid name

		IsValidName = (StringToCheckParameter.length() > 0);

		// Guarding here keeps charAt(0) from throwing StringIndexOutOfBoundsException on an empty
		// string.
		if ( IsValidName )
		{
			// The first character has a narrower rule than the rest: '-', '.', digits and
			// combining marks are allowed later but not here.
			IsValidName = IsLetter( StringToCheckParameter.charAt( 0 ) )
				|| (StringToCheckParameter.charAt( 0 ) == '_')
				|| (StringToCheckParameter.charAt( 0 ) == ':');

			if ( IsValidName )
			{
				// Rest of the characters must be name characters

				int Length;
				Length = StringToCheckParameter.length();
				// Starts at 1 because index 0 was already judged by the first-character rule; a
				// one-character string skips the loop and keeps the verdict from that rule.
				for ( int i = 1; i < Length; i++ )
				{
					// Overwrites the verdict for each character, so without the break below a
					// later valid character would turn an earlier failure back into true; the
					// break is what makes a single bad character reject the whole string.
					IsValidName = IsNameChar( StringToCheckParameter.charAt( i ) );

					if ( !IsValidName )
					{
						break;
					}
				}
			}
		}

		// Example: for "ab c" the first-character test passes on 'a', index 1 passes on 'b', index
		// 2 fails on the space and breaks, so false is returned.
		return IsValidName;
	}

	/**
	 * Same staged check as IsValidName, but ':' is refused both as the first character and,
	 * through IsNCNameChar, at every later position. Examples: "_a.b" is true, ":a" fails at index
	 * 0, "a:b" fails at index 1. Null throws NullPointerException and an empty string returns
	 * false.
	 */
	public static boolean IsValidNCName( String StringToCheckParameter )
	{
		// Running verdict with the same role as in IsValidName: each stage runs only while it is
		// true and its final value is returned.
		boolean IsValidNCName;
		// Determining whether we have a valid nc name

		IsValidNCName = (StringToCheckParameter.length() > 0);

		// Keeps charAt(0) below from being reached on an empty string.
		if ( IsValidNCName )
		{
			// Unlike IsValidName, a leading ':' is not accepted here.
			IsValidNCName = IsLetter( StringToCheckParameter.charAt( 0 ) )
				|| (StringToCheckParameter.charAt( 0 ) == '_');

			if ( IsValidNCName )
			{
				// Rest of the characters must be nc name characters

				int Length;
				Length = StringToCheckParameter.length();
				// Index 0 was judged above, so the loop begins at 1 and does nothing for a
				// one-character string.
				for ( int i = 1; i < Length; i++ )
				{
					// Each pass replaces the verdict, so the break below is what stops a later
					// valid character from undoing an earlier failure.
					IsValidNCName = IsNCNameChar( StringToCheckParameter.charAt( i ) );

					if ( !IsValidNCName )
					{
						break;
					}
				}
			}
		}

		// Example: "a-1" gives true because '-' and '1' are both accepted after the letter.
		return IsValidNCName;
	}

	/**
	 * Applies only two conditions, non-empty and no 0x20 space character; the text is not
	 * otherwise parsed, so a string with a tab or no scheme at all still returns true. Examples:
	 * "a b" is false, "x" is true, and null throws NullPointerException.
	 */
	public static boolean IsValidUri( String StringToCheckParameter )
	{
		// indexOf returns -1 when no space is found; the && means indexOf is only called on a
		// non-empty string.
		return (
			(StringToCheckParameter.length() > 0)
			&& (StringToCheckParameter.indexOf( (int)' ' ) == -1) );
	}

	/**
	 * Turns arbitrary text into an NCName by fixing the first character, replacing each later
	 * non-NCName character with the given replacement, and validating the result. The result has
	 * the input's length, or one more when '_' is prepended. Empty input throws
	 * StringIndexOutOfBoundsException at charAt(0). Example: "3d map" with '_' and true gives
	 * "_3d_map"; with false it gives "_d_map".
	 */
	public static String StringToNCName(
		String StringToTransformParameter,
		char ReplacementCharacterParameter,
		boolean PreserveFirstCharacterParamter )
	{
		String StringToTransform;
		// Strings are immutable, so every edit below builds a new String and reassigns this local;
		// the caller's argument is left as it was.
		StringToTransform = StringToTransformParameter;

		// The first character must be a letter or '_'. If it is not, '_' is either
		// put in front of it or put in its place, depending on PreserveFirstCharacterParamter.

		if ( (IsLetter( StringToTransform.charAt( 0 ) ) == false)
			&& (StringToTransform.charAt( 0 ) != '_') )
		{
			// A leading ':' also lands here, since the test above accepts only a letter or '_'.
			if ( PreserveFirstCharacterParamter )
			{
				// Keeps the offending character, which moves to index 1 and is then judged by the
				// later-character rule: "9x" becomes "_9x" and the digit survives, while "#x"
				// becomes "_#x" and the loop then replaces '#'.
				StringToTransform = "_" + StringToTransform;
			}
			else
			{
				// Drops the offending character and puts '_' in its place, so the length is
				// unchanged: "9x" becomes "_x".
				StringToTransform = "_" + StringToTransform.substring( 1 );
			}
		}

		// Now, we go through the loop and change the chars which are not nc name chars, to the chars specified

		int Length;
		// Read after the first-character fix so that a prepended '_' is counted; each replacement
		// swaps one char for one char, so this length stays correct for the whole loop.
		Length = StringToTransform.length();
		// Index 0 is now a letter or '_' and needs no further check.
		for ( int i = 1; i < Length; i++ )
		{
			// Each replacement builds a new string but leaves earlier indices where they were, so
			// the scan continues at i + 1 without adjustment. Example: "a$b" with '-' replaces
			// index 1 and yields "a-b".
			if ( IsNCNameChar( StringToTransform.charAt( i ) ) == false )
			{
				// The first one is valid.
				// We replace the invalid one with the replacement character
				StringToTransform =
					StringToTransform.substring( 0, i )
					+ ReplacementCharacterParameter
					+ StringToTransform.substring( i + 1 );
			}
		}

		// Final gate; it fails only when a replacement character that is itself not an NCName
		// character was inserted. Example: "a$b" with ' ' as the replacement becomes "a b", which
		// fails here and throws.
		if ( IsValidNCName( StringToTransform ) == false )
		{
			// RuntimeException is unchecked, so callers are not forced to catch it; the message
			// does not include the offending string.
			throw new RuntimeException( "Not a valid nc name" );
		}

		// Returned only after passing IsValidNCName, so callers can rely on the result being
		// accepted by that method.
		return StringToTransform;
	}


	/**
	 * Same algorithm as StringToNCName, except that ':' is accepted as a first character and kept
	 * at later positions, and IsValidName is the final check. Example: "ns:1 a" with '-' and false
	 * needs no first-character change because 'n' is a letter, keeps the colon, and replaces only
	 * the space, giving "ns:1-a". "1:x" with true becomes "_1:x".
	 */
	public static String StringToName(
		String StringToTransformParameter,
		char ReplacementCharacterParameter,
		boolean PreserveFirstCharacterParamter )
	{
		String StringToTransform;
		// Reassigned by each edit below; the caller's string is not changed. Empty input throws
		// StringIndexOutOfBoundsException at the first charAt(0).
		StringToTransform = StringToTransformParameter;

		// The first character must be a letter, '_' or ':'. If it is not, '_' is either
		// put in front of it or put in its place, depending on PreserveFirstCharacterParamter.

		if ( (IsLetter( StringToTransform.charAt( 0 ) ) == false)
			&& (StringToTransform.charAt( 0 ) != '_')
			&& (StringToTransform.charAt( 0 ) != ':') )
		{
			// When true the original first character is kept and judged by the later-character
			// rule from index 1.
			if ( PreserveFirstCharacterParamter )
			{
				// Example: "-a" becomes "_-a"; '-' is a name character at index 1, so it then
				// survives the loop.
				StringToTransform = "_" + StringToTransform;
			}
			else
			{
				// substring(0, 0) is always the empty string, so this equals "_" plus the rest:
				// "#ab" becomes "_ab" with the same length.
				StringToTransform = StringToTransform.substring( 0, 0 ) + "_" + StringToTransform.substring( 1 );
			}
		}

		// Now, we go through the loop and change the chars which are not name chars, to the chars specified

		int Length;
		// Taken after the first-character fix; replacements keep the length, so it stays valid
		// throughout the loop.
		Length = StringToTransform.length();
		// Starts at 1 because index 0 is now a letter, '_' or ':'.
		for ( int i = 1; i < Length; i++ )
		{
			// Unlike the NCName loop, ':' passes this test and is kept, so "a:b" comes through
			// unchanged.
			if ( IsNameChar( StringToTransform.charAt( i ) ) == false )
			{
				// The first one is valid.
				// We replace the invalid one with the replacement character
				StringToTransform =
					StringToTransform.substring( 0, i )
					+ ReplacementCharacterParameter
					+ StringToTransform.substring( i + 1 );
			}
		}

		// Fails only when an inserted replacement character is not itself a name character, for
		// example '#' replacing a space.
		if ( IsValidName( StringToTransform ) == false )
		{
			// Unchecked, and the message carries no detail of the rejected string.
			throw new RuntimeException( "Not a valid name" );
		}

		// The result is a string that IsValidName has just accepted.
		return StringToTransform;
	}

}
