/*
 * Exercises account creation and lookup by phone, email and own id against the server, including
 * the refusal of duplicates and of unknown accounts.
 */
package com.prirorex.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prirorex.StandInFixture;
import com.prirorex.domain.AccountExist;
import com.prirorex.exception.ErrorResultException;
import org.junit.jupiter.api.Test;

class AccountTest extends StandInFixture {

    @Test
    void accountByPhoneIsCreatedThenExistsAndIsFound() {
        String phone = newPhone();
        // Checked first so that the later true result proves the creation rather than a leftover
        // account.
        assertFalse(Account.isAccountExistByPhone(phone).isExist());
        String userId = Account.createAccountByPhone(phone);
        AccountExist exist = Account.isAccountExistByPhone(phone);
        assertTrue(exist.isExist() && exist.isPermission());
        assertEquals(userId, Account.getUserIdByPhone(phone));
        // Creating the same phone a second time is refused with error 10100.
        assertEquals("10100", assertThrows(ErrorResultException.class,
                () -> Account.createAccountByPhone(phone)).getErrorResult().getError());
    }

    @Test
    void accountsByEmailAndByOwnId() {
        // Built from the shared phone counter, so each call gets an address no earlier test used.
        String email = "user" + newPhone() + "@example.com";
        String byEmail = Account.createAccountByEmail(email);
        assertTrue(Account.isAccountExistByEmail(email).isExist());
        assertEquals(byEmail, Account.getUserIdByEmail(email));
        String id = "out-" + newPhone();
        String byId = Account.createAccountById(id);
        assertTrue(Account.isAccountExistById(id).isPermission());
        assertEquals(byId, Account.getUserIdById(id));
    }

    @Test
    void registerGivesAUserFoundByItsOwnId() {
        String id = "reg-" + newPhone();
        String userId = Account.registerAccount(id, "张三");
        assertEquals(userId, Account.getUserIdById(id));
        // Reusing an id is refused even when the name differs.
        assertThrows(ErrorResultException.class, () -> Account.registerAccount(id, "李四"));
    }

    @Test
    void unknownAccountIsAnError() {
        assertThrows(ErrorResultException.class, () -> Account.getUserIdByEmail("nobody@example.com"));
    }
}
