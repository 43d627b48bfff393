package com.lge.jansky.token.iface;

interface ITokenServiceCallback {
}
