/*
 * Provides checksum predicates for tracking numbers as Guava Functions. Each takes the part of a
 * number to verify and returns whether its check character agrees. Regular expressions pick that
 * part out of a full number through capture group 1. Digits are read with Character.digit, so a
 * non-digit where a digit is expected yields -1, which either fails the final comparison or skews
 * the sum.
 */
package synergy.android.parceltracking.model.numberCheck;

import com.google.common.base.Function;

import java.util.regex.Pattern;

import static java.lang.Character.digit;
import static java.lang.Character.isDigit;
import static java.lang.Character.toUpperCase;
import static java.util.regex.Pattern.CASE_INSENSITIVE;
import static java.util.regex.Pattern.compile;

@SuppressWarnings({"CdiInjectionPointsInspection", "SpringJavaInjectionPointsAutowiringInspection"})
public class Checksums {
	// Group 1 is the substring to verify: the last 16 of exactly 18 characters, the last 15 of
	// exactly 22, or the nine digits after a two-letter prefix, where only the start is anchored.
	@SuppressWarnings("Guava")
	public static final Pattern last16of18 = Pattern.compile("^.{2}(.{16})$"),
			last15of22 = compile("^.{7}(.{15})$"),
			middle9of13 = compile("^[A-Z]{2}(\\d{9})", CASE_INSENSITIVE);
	// Every character except the last is weighted: a digit by its value, a letter by (letter - 'A'
	// + 2) % 10, so 'A' counts 2 and 'Z' counts 7, and odd positions count double. The last
	// character must equal (10 - sum % 10) % 10.
	public static final Function<String, Boolean> Ups = new Function<String, Boolean>() {
		@Override
		public Boolean apply(String pn) {
			int f = 0;
			for (int i = 0; i < pn.length() - 1; i++) {
				char ch = pn.charAt(i);
				int n = (isDigit(ch)) ? toDigit(ch) : ((toUpperCase(ch) - 'A' + 2) % 10);
				f += (i % 2 == 1) ? n + n : n;
			}
			f %= 10;
			if (f > 0) f = 10 - f;
			return digitAt(pn, pn.length() - 1) == f;
		}
	};
	public static final Function<String, Boolean> Mod10 = new Function<String, Boolean>() {
		@SuppressWarnings("Convert2Diamond")
		@Override
		public Boolean apply(String numberToValidate) {
			// Reversing puts the check digit at index 0 and weights odd positions from the right
			// by 3. Example: "123" reversed is "321", the sum is 2*3 + 1 = 7, the checksum is 3,
			// and it matches the check digit.
			String number = new StringBuilder(numberToValidate).reverse().toString();
			int sum = 0;
			for (int i = 1; i < number.length(); i++) {
				int digit = digitAt(number, i);
				if (i % 2 != 0) {
					digit *= 3;
				}
				sum += digit;
			}
			// Модуль
			int remainder = sum % 10;
			int checksum = (10 - remainder) % 10;
			// Проверочная цифра
			int checkDigit = digitAt(number, 0);
			// Сверяем контрольную сумму с проверочным числом
			return checksum == checkDigit;
		}
	};
	// A trailing 'x' or 'X' is accepted without computing anything.
	public static final Function<String, Boolean> S10 = new Function<String, Boolean>() {
		@SuppressWarnings({"ConstantConditions", "Convert2Diamond"})
		@Override
		public Boolean apply(String number) {
			char lastDigitChar = number.charAt(number.length() - 1);
			return lastDigitChar == 'x' || lastDigitChar == 'X' || testLastDigit(number);
		}

		@SuppressWarnings("Convert2Diamond")
		private Boolean testLastDigit(String number) {
			// The first eight digits are weighted in this order. Example: 12345678 sums to 204,
			// 204 % 11 = 6, checksum 5. Remainders 0 and 1 give 11 and 10, which map to 5 and 0.
			int[] m = {8, 6, 4, 2, 3, 5, 9, 7};
			int weightsSum = 0;
			for (int i = 0; i < m.length; i++) {
				weightsSum += digitAt(number, i) * m[i];
			}

			int checksum = 11 - (weightsSum % 11);
			switch (checksum) {
				case 11:
					checksum = 5;
					break;
				case 10:
					checksum = 0;
					break;
			}

			return toDigit(number.charAt(number.length() - 1)) == checksum;
		}
	};

	public static final Function<String, Boolean> Mod11 = new Function<String, Boolean>() {
		@SuppressWarnings("Convert2Diamond")
		@Override
		public Boolean apply(String numberToValidate) {
			// Reversed as in Mod10; the digits to the left of the check digit cycle through
			// weights 1, 3, 7, and a remainder of 10 maps to check digit 0. Example: "125"
			// reversed is "521", which sums 2 + 1*3 = 5 and matches 5.
			String number = new StringBuilder(numberToValidate).reverse().toString();
			int sum = 0;
			for (int i = 1; i < number.length(); i++) {
				int digit = digitAt(number, i);
				switch (i % 3) {
					case 0:
						sum += digit * 7;
						break;
					case 1:
						sum += digit;
						break;
					case 2:
						sum += digit * 3;
						break;
					default:
						break;
				}
			}

			// Модуль
			int remainder = sum % 11;
			int checksum = remainder % 10;

			// Проверочная цифра
			int checkDigit = digitAt(number, 0);

			// Сверяем контрольную сумму с проверочным числом
			return checksum == checkDigit;
		}
	};
	private static final int RADIX_10 = 10;

	private Checksums() {
	}

	private static int digitAt(String number, int i) {
		return digit(number.charAt(i), RADIX_10);
	}

	private static int toDigit(char c) {
		return digit(c, RADIX_10);
	}

}
