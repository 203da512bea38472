package com.lorrono.eflhandbook.utility;

/**
 * Exception thrown when something went wrong with in-app billing.
 * An IabException has an associated IabResult (an error).
 * To get the IAB result that caused this exception to be thrown,
 * call {@link #getResult() }.
 */
public class IabException extends Exception {
    public IabResult result;

    /**
     * The message always comes from the IabResult, which adds the response description.
     */
    public IabException(int response, String message) {
        this(new IabResult(response, message));
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabResult(response, message), cause);
    }
    public IabException(IabResult r) {
        this(r, null);
    }
    /**
     * cause may be null, which is what the single-argument constructor passes.
     */
    public IabException(IabResult r, Exception cause) {
        super(r.getMessage(), cause);
        result = r;
    }

    /** Returns the IAB result (error) that this exception signals. */
    public IabResult getResult() { return result; }
}
