package com.norrelio.adapi.license;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public interface TokenResponseProtoOrBuilder extends MessageOrBuilder {

  /**
   * @return The enum numeric value on the wire for TokenType.
   */
  int getTokenTypeValue();
  /**
   * @return The TokenType.
   */
  TokenTypeProto getTokenType();

  /**
   * @return The AccessToken.
   */
  String getAccessToken();
  /**
   * @return The bytes for AccessToken.
   */
  ByteString
      getAccessTokenBytes();

  /**
   * @return The Scope.
   */
  String getScope();
  /**
   * @return The bytes for Scope.
   */
  ByteString
      getScopeBytes();
}
