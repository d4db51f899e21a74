/*
 * Maps animation progress t through elastic easing, a sine wave whose envelope grows as
 * 2^(10(t−1)) for IN, decays as 2^(−10t) toward 1 for OUT, or does both in two halves for INOUT.
 * The easing type, amplitude and period are fixed at construction, and getInterpolation sends each
 * t to the matching helper.
 */
package com.bridatra.widgets;

import android.view.animation.Interpolator;

public class ElasticInterpolator implements Interpolator {
	private EasingType type;
	private float amplitude;
	private float period;
    
    public ElasticInterpolator(final EasingType type, final float amplitude, final float period) {
      this.type = type;
      this.amplitude = amplitude;
      this.period = period;
    }

    /**
     * Any type other than the three constants, including null, maps every t to 0.
     */
    public float getInterpolation(float t) {
      return type == EasingType.IN ? in( t, amplitude, period ) : type == EasingType.OUT ? out( t, amplitude, period ) : type == EasingType.INOUT ? inout( t, amplitude, period ) : 0;
    }
    
    private float in( float t, float a, float p ) {
    	float s, k;
  
		// The endpoints are returned exactly, so the curve starts at 0 and settles at 1 with no
		// leftover wobble.
		if( t == 0 )
			return 0;
		if( t >= 1 )
			return 1;
  
		if( p == 0 )
			p = 0.3f;
  
		// Amplitudes below 1, zero included, become 1 with phase s = p/4; larger ones use s =
		// p/(2π)·asin(1/a). With a=0, p=0 and t=0.5: p=0.3, s=0.075, k=−0.5, giving
		// −(2^−5·sin(−0.575·2π/0.3)) = −(0.03125·0.5) ≈ −0.0156.
		if ( (a == 0) || (a < 1) ) {
			a = 1;
			s = p / 4;
		} else
			s = (float) (p / ( 2 * Math.PI ) * Math.asin( 1 / a ));
  
		k = t - 1;
		return (float) -( a * Math.pow(2, 10 * k ) * Math.sin( ( k  - s ) * ( 2 * Math.PI ) / p ) );
	}
	
	private float out( float t, float a, float p ) {
		float s;
  
		if( t == 0 )
			return 0;
		if( t >= 1 )
			return 1;
  
		if( p == 0 )
			p = 0.3f;
  
		if ((a == 0) || (a < 1)) {
			a = 1;
			s = p / 4;
		} else
			s = (float) (p / ( 2 * Math.PI ) * Math.asin( 1 / a ));
  
		return (float) (a * Math.pow(2, -10 * t) * Math.sin( ( t - s ) * ( 2 * Math.PI ) / p ) + 1);
	}
  
	private float inout( float t, float a, float p ) {
		float s, k;
  
		if( t == 0 )
			return 0;
		if( t >= 1 )
			return 1;
  
		// With no period given, the in-out curve uses 0.45, which is 1.5 times the one-sided
		// default of 0.3.
		if( p == 0 )
			p = 0.3f * 1.5f;
  
		if ( (a == 0) || (a < 1) ) {
			a = 1;
			s = p / 4;
		} else
			s = (float) (p / ( 2 * Math.PI ) * Math.asin( 1 / a ));
  
		// k doubles t so each half runs a full curve scaled by 0.5, and the second half is raised
		// by 1; with a=1 both halves meet at 0.5.
		k = t * 2;
		if( k < 1 ) {
			k -= 1;
			return (float) (-0.5 * ( a * Math.pow(2, 10 * k ) * Math.sin( ( k  - s ) * ( 2 * Math.PI ) / p ) ));
		} else {
			k -= 1;
			return (float) (a * Math.pow(2, -10 * k) * Math.sin( ( k - s ) * ( 2 * Math.PI ) / p ) *0.5 + 1);
		}
    }
	
	public static enum EasingType  { IN, OUT, INOUT }
}
