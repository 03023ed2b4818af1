/*
 * Helpers for digit strings: keepDigits drops every non-digit character, and appendMod11CheckDigit
 * appends one check digit; both return null for null input.
 */
package unnamed;

public final class CheckDigitUtil {
   public static String keepDigits(String text) {
      if (text == null) {
         return null;
      } else {
         StringBuffer digits = new StringBuffer();
         int length = text.length();

         for(int i = 0; i < length; ++i) {
            char ch;
            if (Character.isDigit(ch = text.charAt(i))) {
               digits.append(ch);
            }
         }

         return digits.toString();
      }
   }

   // Appends a weighted modulo-11 check digit (weights 2, 3, 4, ... from the rightmost digit).
   public static String appendMod11CheckDigit(String digits) {
      if (digits == null) {
         return null;
      } else {
         int length = digits.length();
         int sum = 0;
         int weight = 2;

         for(int i = length - 1; i >= 0; ++weight) {
            sum += weight * Character.digit(digits.charAt(i), 10);
            --i;
         }

         int remainder;
         // Remainder 0 appends 0 and remainder 1 appends 3, so exactly one character is added.
         // Example: "12" sums 2*2 + 1*3 = 7, which leaves remainder 7 and appends 4 to give "124".
         if ((remainder = sum % 11) == 0) {
            return digits + "0";
         } else {
            return remainder == 1 ? digits + "3" : digits + (new Integer(11 - remainder)).toString();
         }
      }
   }
}
