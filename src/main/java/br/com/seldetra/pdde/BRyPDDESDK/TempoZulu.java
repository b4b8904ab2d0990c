/*
 * Converts between a GregorianCalendar and the fixed-width text stamp yyyyMMddHHmmss.fffZ. The
 * constructor parses that text by position into the public calendario field. adicionarHoras shifts
 * a copy of that field and formats it back through formatar, which writes the same layout the
 * parser reads. Fields are taken in the JVM default time zone, and the trailing Z is written but
 * never interpreted.
 */
package br.com.seldetra.pdde.BRyPDDESDK;

import br.com.seldetra.pddesdk.pdde.excecoes.ExcecaoZuluTimeFormat;

import java.util.Calendar;
import java.util.GregorianCalendar;

public final class TempoZulu {
	public GregorianCalendar calendario = new GregorianCalendar();

	public TempoZulu(String data) throws ExcecaoZuluTimeFormat {

		// Nineteen characters are required, the length of a full stamp with its final Z, although
		// only positions 0 to 17 are read.
		if (data.length() < 19)
			throw new ExcecaoZuluTimeFormat("Formato invalido, tamanho < 19");

		int ano = Integer.parseInt(data.substring(0, 4));
		int mes = Integer.parseInt(data.substring(4, 6));
		int dia = Integer.parseInt(data.substring(6, 8));
		int hora = Integer.parseInt(data.substring(8, 10));
		int minuto = Integer.parseInt(data.substring(10, 12));
		int segundo = Integer.parseInt(data.substring(12, 14));
		// Position 14, the dot, is skipped, and milliseconds come from the three digits after it.
		// Non-digit text in any slot throws NumberFormatException, not ExcecaoZuluTimeFormat.
		int milisegundo = Integer.parseInt(data.substring(15, 18));

		// Calendar months are zero-based, hence mes - 1. The calendar is lenient by default, so an
		// out-of-range field such as minute 61 rolls into the next hour instead of failing.
		calendario = new GregorianCalendar(ano, mes - 1, dia, hora, minuto, segundo);
		calendario.set(Calendar.MILLISECOND, milisegundo);
	}

	@SuppressWarnings("unused")
	private TempoZulu(int ano, int mes, int dia, int hora, int minuto, int segundo, int milisegundo) {
		calendario.set(ano, mes - 1, dia, hora, minuto, segundo);
		calendario.set(Calendar.MILLISECOND, milisegundo);
	}

	@SuppressWarnings("unused")
	private String formatar() {
		return formatar(calendario);
	}

	/**
	 * Month gets + 1 to undo the zero-based Calendar month. Every field is left-padded, so the
	 * result has the fixed positions the constructor expects as long as the year has four digits.
	 */
	public static String formatar(Calendar calendario) {
		return preencherZeros(calendario.get(Calendar.YEAR), 4)
				.concat(preencherZeros(calendario.get(Calendar.MONTH) + 1, 2))
				.concat(preencherZeros(calendario.get(Calendar.DAY_OF_MONTH), 2))
				.concat(preencherZeros(calendario.get(Calendar.HOUR_OF_DAY), 2))
				.concat(preencherZeros(calendario.get(Calendar.MINUTE), 2))
				.concat(preencherZeros(calendario.get(Calendar.SECOND), 2)).concat(".")
				.concat(preencherZeros(calendario.get(Calendar.MILLISECOND), 3)).concat("Z");
	}

	@SuppressWarnings("unused")
	private Calendar getCalendario() {
		return calendario;
	}

	/**
	 * Works on a clone, so the stored calendario is unchanged. Adding to HOUR_OF_DAY carries into
	 * the day, month and year, so hour 23 plus 2 gives hour 01 of the next day.
	 */
	public final String adicionarHoras(int horas) {
		GregorianCalendar c = (GregorianCalendar) calendario.clone();
		c.add(Calendar.HOUR_OF_DAY, horas);
		return formatar(c);
	}

	@SuppressWarnings("unused")
	private int getHora() {
		return calendario.get(Calendar.HOUR_OF_DAY);
	}

	@SuppressWarnings("unused")
	private void setHora(int hora) {
		calendario.set(Calendar.HOUR_OF_DAY, hora);
	}

	@SuppressWarnings("unused")
	private int getMes() {
		return calendario.get(Calendar.MONTH);
	}

	@SuppressWarnings("unused")
	private void setMes(int mes) {
		calendario.set(Calendar.MONTH, mes);
	}

	@SuppressWarnings("unused")
	private int getMilissegundos() {
		return calendario.get(Calendar.MILLISECOND);
	}

	@SuppressWarnings("unused")
	private void setMilissegundos(int milissegundos) {
		calendario.set(Calendar.MILLISECOND, milissegundos);
	}

	@SuppressWarnings("unused")
	private int getMinuto() {
		return calendario.get(Calendar.MINUTE);
	}

	@SuppressWarnings("unused")
	private void setMinuto(int minuto) {
		calendario.set(Calendar.MINUTE, minuto);
	}

	@SuppressWarnings("unused")
	private int getSegundo() {
		return calendario.get(Calendar.SECOND);
	}

	@SuppressWarnings("unused")
	private void setSegundo(int segundo) {
		calendario.set(Calendar.SECOND, segundo);
	}

	@SuppressWarnings("unused")
	private int getAno() {
		return calendario.get(Calendar.YEAR);
	}

	@SuppressWarnings("unused")
	private void setAno(int ano) {
		calendario.set(Calendar.YEAR, ano);
	}

	@SuppressWarnings("unused")
	private int getDia() {
		return calendario.get(Calendar.DAY_OF_MONTH);
	}

	@SuppressWarnings("unused")
	private void setDia(int dia) {
		calendario.set(Calendar.DAY_OF_MONTH, dia);
	}

	/**
	 * Prepends zeros until the text reaches qtdeCasas characters, so valor 7 with 3 places gives
	 * "007". Longer values are returned whole, never cut.
	 */
	private static String preencherZeros(int valor, int qtdeCasas) {
		String valorPreenchido = String.valueOf(valor);
		while (valorPreenchido.length() < qtdeCasas) {
			valorPreenchido = '0' + valorPreenchido;
		}
		return valorPreenchido;
	}
}
