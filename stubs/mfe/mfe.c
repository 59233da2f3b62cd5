/*
 * Stand-in for the MF-e (SAT) fiscal device's vendor library (mfe.dll), which can't be had here.
 * It exports the functions the agent calls through JNA (renrenix.local.ce.MFeDLL) and answers in
 * the device's pipe-separated form: session number, result code, message, then the data of each
 * call, computed from its arguments. The activation code it accepts is MFE_CODIGO_ATIVACAO from
 * the environment (default 12345678); a sale's CF-e is its input returned in Base64.
 * Build: gcc -shared -fPIC -o libmfe.so mfe.c
 */
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

static __thread char *buffer = NULL;

/* Formats the answer into a buffer of this thread that stays valid until its next call. */
static const char *resposta(const char *fmt, ...) {
	va_list a, b;
	va_start(a, fmt);
	va_copy(b, a);
	int n = vsnprintf(NULL, 0, fmt, a);
	va_end(a);
	buffer = realloc(buffer, n + 1);
	vsnprintf(buffer, n + 1, fmt, b);
	va_end(b);
	return buffer;
}

static int codigo_ok(const char *codigo) {
	const char *certo = getenv("MFE_CODIGO_ATIVACAO");
	return codigo && strcmp(codigo, certo ? certo : "12345678") == 0;
}

static char *base64(const char *s) {
	static const char t[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	size_t n = s ? strlen(s) : 0, j = 0;
	char *r = malloc(4 * ((n + 2) / 3) + 1);
	for (size_t i = 0; i < n; i += 3) {
		unsigned v = (unsigned char) s[i] << 16;
		if (i + 1 < n) v |= (unsigned char) s[i + 1] << 8;
		if (i + 2 < n) v |= (unsigned char) s[i + 2];
		r[j++] = t[(v >> 18) & 63];
		r[j++] = t[(v >> 12) & 63];
		r[j++] = i + 1 < n ? t[(v >> 6) & 63] : '=';
		r[j++] = i + 2 < n ? t[v & 63] : '=';
	}
	r[j] = 0;
	return r;
}

static void agora(char *s) {
	time_t t = time(NULL);
	strftime(s, 15, "%Y%m%d%H%M%S", localtime(&t));
}

#define CODIGO_INVALIDO(n, base) \
	if (!codigo_ok(codigoDeAtivacao)) return resposta("%d|%05d|Código de ativação inválido||", n, base + 1)

const char *AtivarSAT(int numeroSessao, int subComando, const char *codigoDeAtivacao, const char *cnpj, int cUF) {
	if (!codigo_ok(codigoDeAtivacao)) return resposta("%d|04001|Erro na criação do certificado||", numeroSessao);
	return resposta("%d|04000|Ativado corretamente|||CSR-%s-%d-%d", numeroSessao, cnpj, cUF, subComando);
}

const char *ConsultarSAT(int numeroSessao) {
	return resposta("%d|08000|MFE em operação||", numeroSessao);
}

const char *TrocarCodigoDeAtivacao(int numeroSessao, const char *codigoDeAtivacao, int opcao, const char *novoCodigo,
		const char *confNovoCodigo) {
	CODIGO_INVALIDO(numeroSessao, 18000);
	if (!novoCodigo || !confNovoCodigo || strcmp(novoCodigo, confNovoCodigo) != 0)
		return resposta("%d|18002|Código de ativação não confere com a confirmação||", numeroSessao);
	return resposta("%d|18000|Código de ativação alterado com sucesso.||", numeroSessao);
}

const char *ConsultarStatusOperacional(int numeroSessao, const char *codigoDeAtivacao) {
	char t[15];
	CODIGO_INVALIDO(numeroSessao, 10000);
	agora(t);
	return resposta("%d|10000|Resposta com Sucesso.|||900000001|DHCP|127.0.0.1|||||||ALTO|1 MB|0 MB|%s|01.00.00|01.00|0|0|0|%s||||0", numeroSessao, t, t);
}

const char *ConsultarNumeroSessao(int numeroSessao, const char *codigoDeAtivacao, int cNumeroDeSessao) {
	CODIGO_INVALIDO(numeroSessao, 11000);
	return resposta("%d|11000|Sessão %d consultada||", numeroSessao, cNumeroDeSessao);
}

const char *ConfigurarInterfaceDeRede(int numeroSessao, const char *codigoDeAtivacao, const char *dadosConfiguracao) {
	CODIGO_INVALIDO(numeroSessao, 12000);
	return resposta("%d|12000|Rede Configurada com Sucesso||", numeroSessao);
}

const char *AssociarAssinatura(int numeroSessao, const char *codigoDeAtivacao, const char *cnpjValue,
		const char *assinaturaCNPJs) {
	CODIGO_INVALIDO(numeroSessao, 13000);
	if (!cnpjValue || strlen(cnpjValue) != 28) return resposta("%d|13002|Erro na vinculação do AC (CNPJs inválidos)||", numeroSessao);
	return resposta("%d|13000|Assinatura do AC Registrada||", numeroSessao);
}

const char *ComunicarCertificadoICPBRASIL(int numeroSessao, const char *codigoDeAtivacao, const char *certificado) {
	CODIGO_INVALIDO(numeroSessao, 5000);
	return resposta("%d|05000|Certificado transmitido com sucesso||", numeroSessao);
}

/* A sale answered with its CF-e (the input in Base64), time, key and session-derived number. */
static const char *venda(int numeroSessao, int codigo, const char *mensagem, const char *dados) {
	char t[15];
	agora(t);
	char *b = base64(dados);
	const char *r = resposta("%d|%05d|0000|%s|||%s|%s|CFe%044d|||", numeroSessao, codigo, mensagem, b, t, numeroSessao);
	free(b);
	return r;
}

const char *EnviarDadosVenda(int numeroSessao, const char *codigoDeAtivacao, const char *dadosVenda) {
	CODIGO_INVALIDO(numeroSessao, 6000);
	if (!dadosVenda || !strstr(dadosVenda, "<CFe")) return resposta("%d|06010|1999|Rejeição: XML mal formado||", numeroSessao);
	return venda(numeroSessao, 6000, "Emitido com sucesso + conteúdo notas.", dadosVenda);
}

const char *CancelarUltimaVenda(int numeroSessao, const char *codigoDeAtivacao, const char *chave,
		const char *dadosCancelamento) {
	CODIGO_INVALIDO(numeroSessao, 7000);
	if (!chave || strncmp(chave, "CFe", 3) != 0) return resposta("%d|07007|1999|Chave de acesso inválida||", numeroSessao);
	return venda(numeroSessao, 7000, "Cupom cancelado com sucesso + conteúdo CF-e-SAT cancelado.", dadosCancelamento);
}

const char *TesteFimAFim(int numeroSessao, const char *codigoDeAtivacao, const char *dadosVenda) {
	CODIGO_INVALIDO(numeroSessao, 9000);
	return venda(numeroSessao, 9000, "Emitido com sucesso", dadosVenda);
}

const char *AtualizarSoftwareSAT(int numeroSessao, const char *codigoDeAtivacao) {
	CODIGO_INVALIDO(numeroSessao, 14000);
	return resposta("%d|14000|Software Atualizado com Sucesso||", numeroSessao);
}

const char *ExtrairLogs(int numeroSessao, const char *codigoDeAtivacao) {
	char t[15];
	CODIGO_INVALIDO(numeroSessao, 15000);
	agora(t);
	char *log = malloc(64);
	snprintf(log, 64, "%s sessao %d", t, numeroSessao);
	char *b = base64(log);
	const char *r = resposta("%d|15000|Transferência completa|||%s", numeroSessao, b);
	free(b);
	free(log);
	return r;
}

const char *BloquearSAT(int numeroSessao, const char *codigoDeAtivacao) {
	CODIGO_INVALIDO(numeroSessao, 16000);
	return resposta("%d|16000|Equipamento SAT bloqueado com sucesso.||", numeroSessao);
}

const char *DesbloquearSAT(int numeroSessao, const char *codigoDeAtivacao) {
	CODIGO_INVALIDO(numeroSessao, 17000);
	return resposta("%d|17000|Equipamento SAT desbloqueado com sucesso.||", numeroSessao);
}
