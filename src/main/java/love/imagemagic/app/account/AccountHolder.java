/*
 * Holds one Account in a public field that callers may replace.
 */
package love.imagemagic.app.account;

import love.imagemagic.app.repositories.entities.Account;

public class AccountHolder {
    public Account account;

    public AccountHolder(Account account) {
        this.account = account;
    }
}
