/*
 * Three authentication method constants with no fields or behavior of their own.
 */
package unnamed;

public enum AuthMethod {
    SMS_SAFE_ACCESS, SMS_PHONE_REGISTRATION, PASSPHRASE;
}
