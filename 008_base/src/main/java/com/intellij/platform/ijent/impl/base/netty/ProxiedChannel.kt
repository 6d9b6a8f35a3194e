package com.intellij.platform.ijent.impl.base.netty

import io.grpc.HttpConnectProxiedSocketAddress
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder
import java.net.InetSocketAddress
import java.net.Proxy

/** Reaches the agent through an HTTP CONNECT proxy when one is given; a direct connection otherwise. */
internal fun NettyChannelBuilder.withProxiedChannel(proxy: Proxy?): NettyChannelBuilder {
  // A null proxy or a DIRECT proxy leaves the builder unchanged.
  if (proxy == null || proxy.type() == Proxy.Type.DIRECT) return this
  // SOCKS and other proxy types fail with IllegalArgumentException.
  require(proxy.type() == Proxy.Type.HTTP) { "Only HTTP proxies are supported, got $proxy" }
  // Every target is sent through the proxy. The target must be an InetSocketAddress, or the cast
  // fails.
  return proxyDetector { target ->
    HttpConnectProxiedSocketAddress.newBuilder()
      .setTargetAddress(target as InetSocketAddress)
      .setProxyAddress(proxy.address())
      .build()
  }
}
