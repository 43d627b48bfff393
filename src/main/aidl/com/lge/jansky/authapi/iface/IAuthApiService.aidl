package com.lge.jansky.authapi.iface;

interface IAuthApiService {
	Bundle initiate();
	Bundle authorize(String osToken);
	Bundle query(String osToken);
	Bundle cancel(String osToken);
}
