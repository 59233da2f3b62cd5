#!/usr/bin/env python3
"""Scale stand-in: makes a pseudo-terminal for each serial port name and answers on it as a scale.

On ENQ (0x05) it sends STX + the weight text + ETX. The weight text is read from <ctl>/<PORT>.peso
on every request (default "00000"), so a run changes it while this runs: grams "01234", Prix
"PESO 4,005 kg", SA-110 " 01234   3500   4319", status letters I, N, S, E. When <ctl>/<PORT>.continuo
holds a number of milliseconds, the frame is also sent unprompted at that interval. While
<ctl>/<PORT>.partido exists, each frame is written in two parts 50 ms apart. Each port gets
a link /dev/<PORT> to its terminal, which jSerialComm opens.
--par A:B joins two ports as a null-modem cable instead (what one writes the other reads).
Usage: python3 stubs/balanca.py --ctl DIR [--par A:B] PORT...
It prints "pronto" once every link is made, and removes its links when ended.
"""
import argparse, os, pty, select, signal, sys, termios, time, tty

STX, ETX, ENQ = b'\x02', b'\x03', 0x05


links = []


def sai(*_):
    for link in links:
        if os.path.islink(link):
            os.remove(link)
    sys.exit(0)


def terminal(nome):
    mestre, escravo = pty.openpty()
    tty.setraw(escravo)
    link = os.path.join('/dev', nome)
    if os.path.islink(link) or os.path.exists(link):
        os.remove(link)
    os.symlink(os.ttyname(escravo), link)
    links.append(link)
    # the slave side stays open here, so a client closing the port does not hang up the terminal
    return mestre, escravo


def envia(mestre, escravo, texto, partido):
    # a frame nobody read is dropped first, so a reader gets the current weight, not an old one
    termios.tcflush(escravo, termios.TCIFLUSH)
    quadro = STX + texto.encode('latin-1') + ETX
    if partido:
        os.write(mestre, quadro[:3])
        time.sleep(0.05)
        quadro = quadro[3:]
    os.write(mestre, quadro)


def ler(ctl, nome, sufixo, padrao):
    try:
        with open(os.path.join(ctl, nome + sufixo), encoding='utf-8') as f:
            return f.read().strip('\r\n')
    except OSError:
        return padrao


def main():
    a = argparse.ArgumentParser()
    a.add_argument('--ctl', default='.')
    a.add_argument('--par', action='append', default=[])
    a.add_argument('portas', nargs='*')
    args = a.parse_args()
    signal.signal(signal.SIGTERM, sai)
    signal.signal(signal.SIGINT, sai)
    balancas, escravos = {}, {}
    for nome in args.portas:
        m, e = terminal(nome)
        balancas[m], escravos[m] = nome, e
    outro = {}
    for par in args.par:
        x, y = par.split(':')
        mx, my = terminal(x)[0], terminal(y)[0]
        outro[mx], outro[my] = my, mx
    proximo = {m: 0 for m in balancas}
    print('pronto', flush=True)
    while True:
        prontos, _, _ = select.select(list(balancas) + list(outro), [], [], 0.05)
        for m in prontos:
            try:
                dados = os.read(m, 1024)
            except OSError:
                continue
            if m in outro:
                os.write(outro[m], dados)
                continue
            for _ in range(dados.count(ENQ)):
                envia(m, escravos[m], ler(args.ctl, balancas[m], '.peso', '00000'),
                      os.path.exists(os.path.join(args.ctl, balancas[m] + '.partido')))
        agora = time.time()
        for m, nome in balancas.items():
            intervalo = ler(args.ctl, nome, '.continuo', '')
            if intervalo.isdigit() and agora >= proximo[m]:
                proximo[m] = agora + int(intervalo) / 1000
                envia(m, escravos[m], ler(args.ctl, nome, '.peso', '00000'),
                      os.path.exists(os.path.join(args.ctl, nome + '.partido')))


if __name__ == '__main__':
    main()
