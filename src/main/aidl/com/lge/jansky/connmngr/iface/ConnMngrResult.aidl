package com.lge.jansky.connmngr.iface;

parcelable ConnMngrResult;
