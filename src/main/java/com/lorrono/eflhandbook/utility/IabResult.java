package com.lorrono.eflhandbook.utility;

/**
 * Represents the result of an in-app billing operation.
 * A result is composed of a response code (an integer) and possibly a
 * message (String). You can get those by calling
 * {@link #getResponse()} and {@link #getMessage()}, respectively. You
 * can also inquire whether a result is a success or a failure by
 * calling {@link #isSuccess()} and {@link #isFailure()}.
 */
public class IabResult {
    public int response;
    public String message;

    public IabResult(int response, String message) {
        this.response = response;
        // A null or blank message is replaced by the response description alone. Otherwise the
        // description is appended in brackets, so "Error" becomes "Error (response:
        // <description>)".
        if (message == null || message.trim().length() == 0) {
            this.message = IabHelper.getResponseDesc(response);
        }
        else {
            this.message = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
        }
    }

    /** Returns the response code. */
    public int getResponse() { return response; }

    /** Returns the human-readable message for this result. */
    public String getMessage() { return message; }

    /** Returns whether this result represents a successful operation. */
    public boolean isSuccess() {
        // Only response code 0 counts as success, and every other code counts as failure.
        return response == 0;
    }
    /** Returns whether this result represents a failed operation. */
    public boolean isFailure() {
        return !isSuccess();
    }
    @Override
    public String toString() {
        return "IabResult: " + getMessage();
    }
}
