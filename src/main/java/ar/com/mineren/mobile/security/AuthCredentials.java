/*
 * Holds the result of a sign-in: the session token, user and company ids, the user type, and
 * whether the company is external. The user type is compared with the three constants by the
 * isTechnical, isLender and isBasicLender checks, so at most one of them is true.
 */
package ar.com.mineren.mobile.security;

public class AuthCredentials {

	public static final int BASIC_LENDER = 6;
	public static final int LENDER = 5;
	public static final int TECHNICAL = 4;

	/**
	 * Starts as true until setExternal or setCompanyType changes it.
	 */
	private Boolean external = true;
	private String username;
	private int userId;
	private String token;
	private int companyId;
	private int userTypeId;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getCompanyId() {
		return companyId;
	}

	public void setCompanyId(int companyId) {
		this.companyId = companyId;
	}

	public Boolean isExternal() {
		return external;
	}

	public void setExternal(Boolean external) {
		this.external = external;
	}

	/**
	 * Only the type value 402 marks the company external; any other value, for example 401, sets
	 * external to false.
	 */
	public void setCompanyType(int type){
		if(type != 402){
			external = false;
		} else {
			external = true;
		}
	}

	public int getUserTypeId() {
		return userTypeId;
	}

	public void setUserTypeId(int userTypeId) {
		this.userTypeId = userTypeId;
	}

	public boolean isTechnical(){
		return this.userTypeId == TECHNICAL;
	}

	public boolean isLender(){
		return this.userTypeId == LENDER;
	}

	public boolean isBasicLender(){
		return this.userTypeId == BASIC_LENDER;
	}

}
