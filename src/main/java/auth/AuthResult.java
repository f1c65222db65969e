/*
 * What a sign-in step returns: the linked phone's policy, or a challenge when the server asks for
 * a second step first.
 */
package auth;

import app.policy.Policy;

public final class AuthResult {
    public final Policy policy;
    public final String challenge;

    public AuthResult(Policy policy, String challenge) {
        this.policy = policy;
        this.challenge = challenge;
    }
}
