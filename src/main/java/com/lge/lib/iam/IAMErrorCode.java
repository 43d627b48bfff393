package com.lge.lib.iam;

/**
 * @class IAMErrorCode
 * IAMErrorcode
 *
 */
public class IAMErrorCode {

	/**
	 * unknown code
	 */
	public static final int E0_UNKNOWN_CODE = 0;

	/**
	 * Request success
	 */
	public static final int E200_SUCCESS = 200;

	/**
	 * Invalid request parameter
	 */
	public static final int E400_ERROR_INVALID_REQUEST = 400;

	/**
	 * Unauthorized client
	 */
	public static final int E400_ERROR_UNAUTHORIZED_CLIENT = 400;

	/**
	 * Invalid grant
	 */
	public static final int E400_ERROR_INVALID_GRANT = 400;

	/**
	 * Unsupported grant type
	 */
	public static final int E400_ERROR_UNSUPPORTED_GRANT_TYPE = 400;

	/**
	 * Unauthorized request
	 */
	public static final int E401_ERROR_INVALID_REQUEST = 401;

	/**
	 * Invalid client
	 */
	public static final int E401_ERROR_INVALID_CLIENT = 401;

	/**
	 * Internal server error
	 */
	public static final int E500_ERROR_INTERNAL_SERVER_ERROR = 500;

}
