// Stand-in for the openauth library's sign-in error (the library is not served here).
package fr.litarvan.openauth.microsoft;

public class MicrosoftAuthenticationException extends Exception {
    public MicrosoftAuthenticationException(String message) {
        super(message);
    }
}
