/*
 * Gender choices: male, female or other.
 */
package selrevia.internal;

public enum Gender {
    MALE,
    FEMALE,
    OTHER
}
