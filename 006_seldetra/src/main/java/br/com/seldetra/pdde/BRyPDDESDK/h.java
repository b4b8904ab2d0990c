package br.com.seldetra.pdde.BRyPDDESDK;

import br.com.seldetra.pddesdk.pdde.excecoes.ExcecaoZuluTimeFormat;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Data no formato yyyyMMddHHmmss.SSSZ (genTime do carimbo), o mesmo que TempoZulu.
 */
public final class h {

	/** A data lida. */
	public GregorianCalendar a;

	/** @see TempoZulu#TempoZulu(String) */
	public h(String data) throws ExcecaoZuluTimeFormat {
		this.a = new TempoZulu(data).calendario;
	}

	/** @see TempoZulu#formatar(Calendar) */
	public static String a(Calendar calendario) {
		return TempoZulu.formatar(calendario);
	}
}
