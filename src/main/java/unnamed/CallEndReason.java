/*
 * Reasons a call can end, from local or remote hang-up to connection, codec, credit and account
 * failures.
 */
package unnamed;

public enum CallEndReason
{
  UserHangup, 
  RemoteHangup, 
  RemoteReject,
  ConnectionLost, 
  RemoteDisconnect, 
  SessionError, 
  IceCandidatesRejected, 
  NoCommonCodec, 
  NoVoiceCapablePeer, 
  NoClient, 
  NotEnoughCredits, 
  NoPhoneNumberOnAccount, 
  UsageNotAllowed, 
  NotInboundCapable, 
  NoInternationalCalling, 
  CancelFailed;
  
  private CallEndReason() {}
}
