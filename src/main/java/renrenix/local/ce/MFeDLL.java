/*
 * Declares the native library's functions as a JNA Library interface; each method name must match
 * an exported function, and JNA converts the int and String arguments and the String result across
 * the call. MFe.main loads it with Native.load and MFe.run reaches its methods by name through
 * reflection.
 */
package renrenix.local.ce;

import com.sun.jna.Library;

public interface MFeDLL extends Library {

	public String AtivarSAT(int numeroSessao, int subComando, String codigoDeAtivacao, String cnpj, int cUF);

	/**
	 * The only function here that takes just the session number.
	 */
	public String ConsultarSAT(int numeroSessao);

	public String TrocarCodigoDeAtivacao(int numeroSessao, String codigoDeAtivacao, int opcao, String novoCodigo,
			String confNovoCodigo);

	public String ConsultarStatusOperacional(int numeroSessao, String codigoDeAtivacao);

	public String ConsultarNumeroSessao(int numeroSessao, String codigoDeAtivacao, int cNumeroDeSessao);

	public String ConfigurarInterfaceDeRede(int numeroSessao, String codigoDeAtivacao, String dadosConfiguracao);

	/**
	 * MFe.main passes the two CNPJs concatenated as cnpjValue.
	 */
	public String AssociarAssinatura(int numeroSessao, String codigoDeAtivacao, String cnpjValue,
			String assinaturaCNPJs);

	public String ComunicarCertificadoICPBRASIL(int numeroSessao, String codigoDeAtivacao, String certificado);

	public String EnviarDadosVenda(int numeroSessao, String codigoDeAtivacao, String dadosVenda);

	public String CancelarUltimaVenda(int numeroSessao, String codigoDeAtivacao, String chave,
			String dadosCancelamento);

	public String TesteFimAFim(int numeroSessao, String codigoDeAtivacao, String dadosVenda);

	public String AtualizarSoftwareSAT(int numeroSessao, String codigoDeAtivacao);

	public String ExtrairLogs(int numeroSessao, String codigoDeAtivacao);

	public String BloquearSAT(int numeroSessao, String codigoDeAtivacao);

	public String DesbloquearSAT(int numeroSessao, String codigoDeAtivacao);
}
