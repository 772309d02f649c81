/*
 * Defines the postal services whose tracking numbers can be recognised, each constant owning its
 * own list of NumberRules. The static initializer builds every rule by calling addPattern on a
 * constant, which creates the rule, ties it back to that constant, appends it to the constant's
 * list and returns it so the extract and checksum settings can be chained onto it. The same rule
 * objects are also gathered, in the order written, into the shared read-only allRules list.
 * getMaxNumberLength scans that list once and keeps the longest pattern length for later calls.
 */
package synergy.android.parceltracking.model.numberCheck;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * List of supported postal services (at least partly) with information
 * on how to parse and validate their numbers.
 */
public enum PostServices
{
	UPU,
	UPS,
	USPS,
	FEDEX,
	RU, // Russian Post
	DHLDE,
	DHL,
	DGM,
	IPARCEL,
	CHUKOU1,
	ZTO, // ZhongTong express
	YANWEN, // Yanwen express
	PAY_PAL,
	/**
	 * Holds the patterns listed without a particular service.
	 */
	UNSPECIFIED,
	;

	/**
	 * Every rule of every constant, in declaration order. Patterns may repeat across services:
	 * FEDEX and DHLDE both register "nnnn nnnn nnnn", and the list keeps both.
	 */
	public static final List<NumberRules> allRules;
	/**
	 * A value of -1 means the maximum has not been computed yet.
	 */
	private static int cachedMaxLength = -1;

	public static int getMaxNumberLength()
	{
		// allRules is never empty, so the first call leaves a non-negative value, and later calls
		// return the cached number without rescanning.
		if (cachedMaxLength < 0)
		{
			for(NumberRules rule: allRules)
			{
				// The length counts the spaces in the pattern. For example, "nnnn nnnn nnnn nnnn
				// nnnn nnnn nn" is 32 characters, six of them spaces.
				cachedMaxLength = Math.max(cachedMaxLength, rule.matchPattern.length());
			}
		}
		return cachedMaxLength;
	}

	/**
	 * Java runs an enum's static block only after every constant has been constructed, so each
	 * constant's rules list already exists when addPattern appends to it.
	 */
	static
	{
		// Arrays.asList gives a fixed-size list, and the unmodifiable wrapper also blocks set, so
		// the list cannot change after class initialisation.
		allRules = Collections.unmodifiableList(Arrays.asList(
							  UPU.addPattern("aa nnn nnn nnn aa").extract(Checksums.middle9of13).checksum(Checksums.S10)
							, UPU.addPattern("aa nnn nnn nnX aa")
							, UPS.addPattern("1Z xxxx xxxx xxxx xxxx").extract(Checksums.last16of18).checksum(Checksums.Ups)
							, USPS.addPattern("nnnn nnnn nnnn nnnn nnnn nnnn nn")
							, USPS.addPattern("nnnn nnnn nnnn nnnn nnnn nnnnn")
							, USPS.addPattern("nnnn nnnn nnnn nnnn nnnn nn")
							, USPS.addPattern("nnnn nnnn nnnn nnnn nnnn")
							, FEDEX.addPattern("96nnnnn nnnnnnn nnnnnnnn").extract(Checksums.last15of22).checksum(Checksums.Mod10)
							, FEDEX.addPattern("91 nnnn nnnn nnnn nnnn nnnn").checksum(Checksums.Mod10)
							, FEDEX.addPattern("92 nnnn nnnn nnnn nnnn nnnn").checksum(Checksums.Mod10)
							, FEDEX.addPattern("nnnnn nnnnn nnnnn").checksum(Checksums.Mod10)
							, FEDEX.addPattern("nnnn nnnn nnnn").checksum(Checksums.Mod11)
							, RU.addPattern("nnnnnn nn nnnnnn").checksum(Checksums.Mod10)
							, DHLDE.addPattern("nnnn nnnn nnnn")
							, DHL.addPattern("nnnnn nnnnn")
							, DGM.addPattern("Pnnnn nnnEL Tnnnn")
							, IPARCEL.addPattern("nnnnn nnnnn nnnnn aa")
							, IPARCEL.addPattern("aaaaaa nnnn nnnn nnn")
							, CHUKOU1.addPattern("aaa nnnnnn xxx nnnnnn")
							, CHUKOU1.addPattern("aaa nnn nnnn")
							, ZTO.addPattern("BB nnnnn nnnnn")

							, YANWEN.addPattern("aa nnn nnn nnn YP").extract(Checksums.middle9of13).checksum(Checksums.S10)

							, PAY_PAL.addPattern("PP nnn nnn nnn xx")

							, UNSPECIFIED.addPattern("nn nnn nnn nnn")

							, UNSPECIFIED.addPattern("WNM nnn nnn nnn")
							, UNSPECIFIED.addPattern("CEa nnn nnn nnn DE")
							, UNSPECIFIED.addPattern("MGP nnnn nnnn nnnnn")

							, UNSPECIFIED.addPattern("COM nnnnn nnnnn")

							, UNSPECIFIED.addPattern("YAN nnnn nnnn aa")
							, UNSPECIFIED.addPattern("aaa xx nnn nnn xx")
							, UNSPECIFIED.addPattern("MP nnnn nnnn aaa")
							, UNSPECIFIED.addPattern("LU nnn nnn nnn")
							, UNSPECIFIED.addPattern("DX aaa aaa nnnnn")
							, UNSPECIFIED.addPattern("aaaa nnnnn xxxx")
							, UNSPECIFIED.addPattern("ZJ nnnn nnnn nnn")
							, UNSPECIFIED.addPattern("ID nnnn nnnn nnnn nn CN")
							, UNSPECIFIED.addPattern("Q nnn nnn nnn nXX")

							, UNSPECIFIED.addPattern("BGCAa nnnnn nnnnn YQ")
							, UNSPECIFIED.addPattern("CN nnnn nnnn nnnn nn")
							, UNSPECIFIED.addPattern("NL nnnn nnnn nnnn nn")
							, UNSPECIFIED.addPattern("SG nnnn nnnn nnnn nn")

							, UNSPECIFIED.addPattern("En nnn nnn nnn MD")
							, UNSPECIFIED.addPattern("En nnn nnn nnn RU")
							, UNSPECIFIED.addPattern("TS nnn nnn nnn E")
							, UNSPECIFIED.addPattern("ZG nnn nnn nnn nn")

							, UNSPECIFIED.addPattern("nnn nnn nnn nnnn")
							, UNSPECIFIED.addPattern("AECA nnnnn nnnnn RUn")
							, UNSPECIFIED.addPattern("ALP nnnnn")
							, UNSPECIFIED.addPattern("ALP nnn nnnn")
							, UNSPECIFIED.addPattern("SHP nnnnn")
							, UNSPECIFIED.addPattern("SHP nnn nnnn")
							, UNSPECIFIED.addPattern("CH nnn nnn nnnn")

							, UNSPECIFIED.addPattern("JFERU nnnnn nnnnn xx")
							, UNSPECIFIED.addPattern("OWEaa nnnnn nnnnn aa")

							, UNSPECIFIED.addPattern("MS nnnn nnnn aaa")

							, UNSPECIFIED.addPattern("NL nnn nnn nnn Y")
							, UNSPECIFIED.addPattern("QR nnnn nnnn")
							, UNSPECIFIED.addPattern("Tnnn nnnn")
							, UNSPECIFIED.addPattern("nnnn nnnn LED")

							, UNSPECIFIED.addPattern("aaa nnn nnn nnn aa")

							, UNSPECIFIED.addPattern("FTLxx nnnn xx")
							, UNSPECIFIED.addPattern("FTLxx nnn nnn xx")

							, UNSPECIFIED.addPattern("XF nnnnn nnnnn xx")
							, UNSPECIFIED.addPattern("XF nnnn nnnn nnn xx")

							, UNSPECIFIED.addPattern("TEAPY nnnnn nnnnn YQ")

							, UNSPECIFIED.addPattern("YDAaa nnnnn nnnnn YQ")
							, UNSPECIFIED.addPattern("SGLBZ nnnnn nnnnn")
		));
	}

	/**
	 * Filled only by addPattern during the static block above, so it is complete once the enum
	 * class is initialised.
	 */
	private final List<NumberRules> rules = Lists.newArrayList();

	private PostServices()
	{

	}

	public List<NumberRules> getRules()
	{
		// Returns a read-only view over this constant's own list rather than a separate copy.
		return Collections.unmodifiableList(rules);
	}

	/**
	 * Returns the new rule so the caller can chain extract and checksum on it. The rule is already
	 * stored in this constant's list before those calls run.
	 */
	private NumberRules addPattern(final String matchPattern)
	{
		NumberRules rule = new NumberRules();
		rule.matchPattern = matchPattern;
		// The back-reference lets anyone holding only a rule find the service it belongs to.
		rule.postService = this;

		this.rules.add(rule);

		return rule;
	}
}
