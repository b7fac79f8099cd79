/*
 * Checks HTTP Basic credentials for the web server by comparing the supplied password with a
 * configured one; the username is only logged.
 */
package mm.picolan.web;

import com.sun.net.httpserver.BasicAuthenticator;

import java.util.logging.Logger;

import mm.picolan.uty.Cfg;

// Basic Authenticator
public class PicolanAuthenticator extends BasicAuthenticator {
	
	private static Logger log = Logger.getLogger(PicolanAuthenticator.class.getName());
	
	public PicolanAuthenticator(String rlm) {
		super(rlm);
	}
	
	@Override
	public boolean checkCredentials(String username, String password) {
    	
		log.info("username="+ username + " password=xxx");
		
		String privatePassword = Cfg.singleton().getProperty("picolan.gwbase.password", "");
		// An unset or empty configured password rejects every login, so an empty input never
		// matches.
		if(privatePassword.equals("")) {
			return false;
		}
		
		return privatePassword.equals(password);
    }
}
