/*
 * Stand-in for the iKey token's COM bridge, a device that is not rebuilt: PIN login and change.
 * The token's own PIN dialogs (m_nMy...) have no window here and do nothing.
 */
package com.syrorex.jacob;

public class ISecurityCOM {

	private String illegalPIN;

	public ISecurityCOM(String lib) {
	}

	/** A PIN that changePIN refuses as the new PIN. */
	public void setIllegalPIN(String pin) {
		illegalPIN = pin;
	}

	public void login(String pin) throws Exception {
		IKeyCard.checkPin(pin);
	}

	public void changePIN(String oldPin, String newPin) throws Exception {
		IKeyCard.checkPin(oldPin);
		if (newPin.equals(illegalPIN))
			throw new Exception("illegal new PIN");
		IKeyCard.pin = newPin;
	}

	public int m_nMyLogin() {
		return 0;
	}

	public int m_nMyChangePIN() {
		return 0;
	}

	public int m_nMyLogout() {
		return 0;
	}
}
