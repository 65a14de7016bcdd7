/*
 * A checked exception type with no members of its own.
 */
package jp.drareza.android.api.exception;

public final class DrarezaException extends Exception {

}
