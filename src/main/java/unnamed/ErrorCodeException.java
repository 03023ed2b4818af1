/*
 * An exception that carries a numeric error code and an optional wrapped cause. getMessage falls
 * back from the message to the cause and then to a fixed prefix plus the code, and printStackTrace
 * prints the cause's trace after its own. The static helpers test a code against fixed values or
 * the range 1150-1165.
 */
package unnamed;

public final class ErrorCodeException extends Exception {
   public int errorCode = 0;
   private Throwable cause = null;

   public ErrorCodeException(int errorCode) {
      this.errorCode = errorCode;
   }

   public ErrorCodeException(int errorCode, String message) {
      super(message);
      this.errorCode = errorCode;
   }

   public ErrorCodeException(int errorCode, Throwable cause) {
      this.errorCode = errorCode;
      this.cause = cause;
   }

   public final String getMessage() {
      return super.getMessage() == null ? (this.cause == null ? "Tunely Error " + this.errorCode : "Nested " + this.cause) : super.getMessage();
   }

   public final void printStackTrace() {
      super.printStackTrace();
      if (this.cause != null) {
         this.cause.printStackTrace();
      }

   }

   public static boolean isErrorRange1150To1165(int code) {
      return code >= 1150 && code <= 1165;
   }

   public static boolean isErrorCode1304(int code) {
      return code == 1304;
   }

   public static boolean isErrorCode16050(int code) {
      return code == 16050;
   }
}
