#!/usr/bin/env python3
"""Stand-in for the agent's server (…/rest/<pkg>.<Cmd>/<method>), which can't be had here.

It records every request and serves queued items. Data folder (--dir):
  requisicoes.jsonl             every request: method, path, query, params, body (text) and body64
  fila/<Cmd>.<method>/<file>    items queued for a polling method, served in name order as
                                "OK\\n" + the file's text (properties), "VAZIO" when none is left;
                                an item leaves when the agent confirms it (itg=, ijb= or vd=);
                                one that holds a parameter of the request (imp=, loc=) is only
                                served to requests with that value
  NFCmd/<yyyy-mm-dd>/...        the files NFCmd/listXML lists for that nf_dtcontabil
  json/<Cmd>.<method>/<file>    JSON answers of that method (SystemCmd/getProximaNFS): the next
                                one is answered as it is and leaves; "{}" once none is left
Every other method answers "OK" after recording. GET /_requisicoes answers the recorded list;
POST /jogo/<action> is the game site's API (see jogo()). PUT /<bucket>/<key> stores an object in <dir>/s3/ as an S3 PutObject does. GET /sites/<path> serves the sites' stand-in pages of stubs/sites (a path that is no file gets the
index.html of its folder, as a single-page site), GET /dados/<name> the file <dir>/dados/<name>.
A WebSocket request (the chat server) is kept open: each text the client sends is recorded with
method "WS", and each file a run puts in <dir>/ws/ is sent to the client as it is, then removed.
Usage: python3 stubs/servidor.py [--port 8090] [--dir stubs-data]; with --port 0 it picks a free
port. It prints "porta=<n>" once listening.
"""
import argparse, base64, hashlib, json, os, struct, sys, threading, time
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlsplit, parse_qs, quote, unquote

lock = threading.Lock()
DIR = '.'
SITES = os.path.join(os.path.dirname(os.path.abspath(__file__)), 'sites')
# a confirming method -> the polling method whose queue it confirms
CONFIRMA = {'downloadCommit': 'download'}
# the keys that name the confirmed item
CHAVES = ('itg', 'ijb', 'vd')
POLLING = {'LocalAgentCmd.download', 'LocalAgentCmd.impressoraLocal', 'LocalAgentCmd.impressoraProducao', 'CeCmd.download'}


def propriedades(texto):
    d = {}
    for linha in texto.splitlines():
        linha = linha.strip()
        if linha and not linha.startswith(('#', '!')) and '=' in linha:
            k, v = linha.split('=', 1)
            d[k.strip()] = v.strip()
    return d


def itens(fila):
    pasta = os.path.join(DIR, 'fila', fila)
    if not os.path.isdir(pasta):
        return []
    return [os.path.join(pasta, n) for n in sorted(os.listdir(pasta)) if os.path.isfile(os.path.join(pasta, n))]


def ler(caminho):
    with open(caminho, encoding='utf-8') as f:
        return f.read()


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def responde(self, corpo, tipo='text/plain; charset=utf-8', status=200):
        dados = corpo if isinstance(corpo, bytes) else corpo.encode('utf-8')
        self.send_response(status)
        self.send_header('Content-Type', tipo)
        self.send_header('Content-Length', str(len(dados)))
        self.end_headers()
        self.wfile.write(dados)

    def do_GET(self):
        self.trata()

    def do_POST(self):
        self.trata()

    def do_PUT(self):
        # an S3-compatible store for PutObject (path style: /<bucket>/<key>), kept in <dir>/s3/
        if self.headers.get('Expect', '').lower() == '100-continue':
            self.wfile.write(b'HTTP/1.1 100 Continue\r\n\r\n')
            self.wfile.flush()
        url = urlsplit(self.path)
        corpo = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        self.registra(url, {}, corpo)
        caminho = os.path.join(DIR, 's3', unquote(url.path).lstrip('/'))
        if '..' in url.path:
            return self.responde('', status=400)
        os.makedirs(os.path.dirname(caminho), exist_ok=True)
        with open(caminho, 'wb') as f:
            f.write(corpo)
        self.send_response(200)
        self.send_header('ETag', '"' + hashlib.md5(corpo).hexdigest() + '"')
        self.send_header('Content-Length', '0')
        self.end_headers()

    def trata(self):
        url = urlsplit(self.path)
        n = int(self.headers.get('Content-Length') or 0)
        corpo = self.rfile.read(n) if n else b''
        params = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        if url.path == '/_requisicoes':
            with lock:
                arq = os.path.join(DIR, 'requisicoes.jsonl')
                linhas = ler(arq).splitlines() if os.path.exists(arq) else []
            return self.responde('[' + ','.join(linhas) + ']', 'application/json')
        if self.headers.get('Upgrade', '').lower() == 'websocket':
            return self.websocket(url, params)
        if url.path.startswith('/dados/'):
            caminho = os.path.join(DIR, 'dados', os.path.basename(url.path))
            if not os.path.isfile(caminho):
                return self.responde('nao existe', status=404)
            with open(caminho, 'rb') as f:
                return self.responde(f.read(), 'application/json')
        if url.path.startswith('/sites/'):
            # the sites' stand-in pages (stubs/sites)
            caminho = os.path.join(SITES, unquote(url.path[len('/sites/'):]))
            while not os.path.isfile(caminho) and not os.path.isfile(os.path.join(caminho, 'index.html')) and len(caminho) > len(SITES):
                caminho = os.path.dirname(caminho)
            if os.path.isdir(caminho):
                caminho = os.path.join(caminho, 'index.html')
            if '..' in url.path or not os.path.isfile(caminho):
                return self.responde('nao existe', status=404)
            with open(caminho, 'rb') as f:
                return self.responde(f.read(), 'text/html; charset=utf-8')
        if url.path.startswith('/arquivos/'):
            caminho = os.path.join(DIR, 'NFCmd', unquote(url.path[len('/arquivos/'):]))
            if '..' in url.path or not os.path.isfile(caminho):
                return self.responde('nao existe', status=404)
            with open(caminho, 'rb') as f:
                dados = f.read()
            self.registra(url, params, corpo)
            return self.responde(dados, 'application/octet-stream')
        self.registra(url, params, corpo)
        if url.path.startswith('/jogo/'):
            with lock:
                resposta = jogo(url.path[len('/jogo/'):], json.loads(corpo or b'{}'), params, self.client_address[0])
            return self.responde(json.dumps(resposta), 'application/json')
        partes = url.path.rstrip('/').split('/')
        cmd = partes[-2].split('.')[-1] if len(partes) > 1 else ''
        metodo = partes[-1]
        with lock:
            return self.responde(*self.resposta(cmd, metodo, params))

    def websocket(self, url, params):
        chave = self.headers.get('Sec-WebSocket-Key', '')
        aceite = base64.b64encode(hashlib.sha1((chave + '258EAFA5-E914-47DA-95CA-C5AB0DC85B11').encode()).digest()).decode()
        self.wfile.write(('HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n'
                          'Sec-WebSocket-Accept: ' + aceite + '\r\n\r\n').encode())
        self.wfile.flush()
        self.close_connection = True
        aberto = [True]
        threading.Thread(target=self.empurra, args=(aberto,), daemon=True).start()
        try:
            while True:
                cab = self.rfile.read(2)
                if len(cab) < 2:
                    break
                op, n = cab[0] & 0x0f, cab[1] & 0x7f
                if n == 126:
                    n = struct.unpack('>H', self.rfile.read(2))[0]
                elif n == 127:
                    n = struct.unpack('>Q', self.rfile.read(8))[0]
                mascara = self.rfile.read(4) if cab[1] & 0x80 else b'\0\0\0\0'
                dados = bytes(b ^ mascara[i % 4] for i, b in enumerate(self.rfile.read(n)))
                if op == 8:
                    break
                if op == 9:
                    self.quadro(dados, 10)
                elif op == 1:
                    self.command = 'WS'
                    self.registra(url, params, dados)
        finally:
            aberto[0] = False

    def quadro(self, dados, op=1):
        n = len(dados)
        cab = bytes([0x80 | op]) + (bytes([n]) if n < 126 else bytes([126]) + struct.pack('>H', n) if n < 65536
                                    else bytes([127]) + struct.pack('>Q', n))
        with lock:
            self.wfile.write(cab + dados)
            self.wfile.flush()

    def empurra(self, aberto):
        pasta = os.path.join(DIR, 'ws')
        while aberto[0]:
            for nome in sorted(os.listdir(pasta)) if os.path.isdir(pasta) else []:
                caminho = os.path.join(pasta, nome)
                try:
                    dados = open(caminho, 'rb').read()
                    os.remove(caminho)
                except OSError:
                    continue
                try:
                    self.quadro(dados)
                except OSError:
                    return
            time.sleep(0.2)

    def registra(self, url, params, corpo):
        r = {'method': self.command, 'path': url.path, 'query': url.query, 'params': params,
             'body': corpo.decode('utf-8', 'replace'), 'body64': base64.b64encode(corpo).decode()}
        with lock:
            with open(os.path.join(DIR, 'requisicoes.jsonl'), 'a', encoding='utf-8') as f:
                f.write(json.dumps(r, ensure_ascii=False) + '\n')

    def resposta(self, cmd, metodo, params):
        fila = cmd + '.' + CONFIRMA.get(metodo, metodo)
        if fila in POLLING:
            chave = next((k for k in CHAVES if params.get(k)), None)
            if chave:
                for item in itens(fila):
                    if propriedades(ler(item)).get(chave) == params[chave]:
                        os.remove(item)
                        return ('OK',)
                return ('OK',)
            # an item names its destination by the request parameters it also holds (imp=, loc=)
            lista = [i for i in itens(fila) if all(params.get(k, v) == v for k, v in propriedades(ler(i)).items())]
            return ('OK\n' + ler(lista[0]),) if lista else ('VAZIO',)
        if cmd == 'NFCmd' and metodo == 'listXML':
            return (json.dumps(self.lista_xml(params.get('nf_dtcontabil', ''))), 'application/json')
        pasta = os.path.join(DIR, 'json', cmd + '.' + metodo)
        if os.path.isdir(pasta):
            nomes = sorted(os.listdir(pasta))
            if not nomes:
                return ('{}', 'application/json')
            caminho = os.path.join(pasta, nomes[0])
            texto = ler(caminho)
            os.remove(caminho)
            return (texto, 'application/json')
        return ('OK',)

    def lista_xml(self, dia):
        base = os.path.join(DIR, 'NFCmd', os.path.basename(dia))
        host = 'http://%s:%d' % (self.server.server_address[0], self.server.server_address[1])
        result = []
        for raiz, _, nomes in os.walk(base):
            for nome in sorted(nomes):
                rel = os.path.relpath(os.path.join(raiz, nome), base).replace(os.sep, '/')
                result.append({'_path': rel, 'nf_driveid': host + '/arquivos/' + quote(dia + '/' + rel)})
        return result


# The game site's state (stubs/sites/acquire), kept while this runs: accounts, who is online with
# which address, the games with their players, watchers and chat.
SITE = {'contas': {}, 'online': {}, 'jogos': [], 'proximo': 53400}


def jogo(acao, d, params, ip):
    u = d.get('usuario') or params.get('usuario', '')
    g = next((x for x in SITE['jogos'] if x['numero'] == d.get('jogo')), None)
    if acao == 'estado':
        return {k: v for k, v in SITE.items() if k != 'contas'}
    if acao == 'senha':  # creates the account or changes its password
        SITE['contas'][u] = d['senha']
    elif acao == 'login':
        if u not in SITE['contas']:
            return {'novo': True, 'erro': 'Please set a password for this new username'}
        if SITE['contas'][u] != d.get('senha'):
            return {'erro': 'Incorrect password'}
        SITE['online'][u] = d.get('ip') or SITE['online'].get(u) or ip
    elif acao == 'cliente':  # someone else comes online (a run's player)
        SITE['online'][u] = d['ip']
    elif acao == 'criar':
        SITE['proximo'] += 1
        g = {'numero': SITE['proximo'], 'max': d.get('max', 4), 'estado': 'In Progress', 'jogadores': [], 'observadores': [], 'chat': []}
        SITE['jogos'].append(g)
        jogo('entrar', {'usuario': u, 'jogo': g['numero']}, params, ip)
        return {'jogo': g['numero']}
    elif acao in ('entrar', 'assistir') and g:
        lista = g['jogadores'] if acao == 'entrar' else g['observadores']
        if not any(p['usuario'] == u for p in lista):
            lista.append({'usuario': u, 'saiu': False})
        g['chat'].append({'sistema': u + ' entered the game'})
    elif acao == 'chat' and g:
        g['chat'].append({'usuario': u, 'msg': d['msg']})
    elif acao == 'sair' and g:  # a player who leaves stays listed as missing; a watcher goes
        for p in g['jogadores']:
            if p['usuario'] == u:
                p['saiu'] = True
        g['observadores'] = [p for p in g['observadores'] if p['usuario'] != u]
        g['chat'].append({'sistema': u + ' left the game'})
    elif acao == 'placar' and g:  # the run sets a game's score sheet
        g['placar'] = d['placar']
    return {'ok': True}


def main():
    global DIR
    a = argparse.ArgumentParser()
    a.add_argument('--port', type=int, default=8090)
    a.add_argument('--dir', default='stubs-data')
    args = a.parse_args()
    DIR = args.dir
    os.makedirs(DIR, exist_ok=True)
    srv = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    print('porta=%d' % srv.server_address[1], flush=True)
    srv.serve_forever()


if __name__ == '__main__':
    main()
