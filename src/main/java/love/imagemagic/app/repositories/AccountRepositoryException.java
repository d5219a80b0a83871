/*
 * Checked error that AccountRepository passes to callbacks when a response comes back with no
 * body.
 */
package love.imagemagic.app.repositories;

public class AccountRepositoryException extends Exception {

    private static final long serialVersionUID = 5502476234906409613L;

    public AccountRepositoryException(String s) {
        super(s);
    }

}
