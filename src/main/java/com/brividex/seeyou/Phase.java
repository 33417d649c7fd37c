/*
 * Plain holder of phase values as package-private fields, with no behaviour; several numbers pair
 * with string fields.
 */
package com.brividex.seeyou;

class Phase
{
	double a_gsp;
	String a_gsp_d;
	String a_vario_d;
	String begin_d;
	String dh_d;
	String dis_done_d;
	String duration_d;
	String end_alt_d;
	String end_d;
	String l_d_d;
	String phase_d;
	String start_alt_d;
	double a_vario;
	double dh;
	double dis_done;
	double l_d;
}
