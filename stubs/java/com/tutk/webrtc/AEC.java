// Stand-in for com.tutk.webrtc.AEC of the TUTK SDK (not on any registry): only used as a type, no member is called.
package com.tutk.webrtc; public class AEC { }
