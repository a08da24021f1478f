#!/usr/bin/env python3
# Plain stand-in for the DataX engine's launcher (datax.py), which the JOBS server's DataX jobs run as
# "python3 <datax.home>/bin/datax.py <job file>". It reads the job file it is handed, checks that it
# is a DataX job (job.content[].reader/writer with a plugin name each), and reports the run on
# stdout and in <datax.home>/log/<date>/<job file name>-<time>.log, as DataX logs its runs. It moves
# no data. Exit code 0 = run reported, 1 = not a DataX job.
import datetime
import json
import os
import sys


def main(argv):
    if len(argv) != 2:
        print("usage: datax.py <job file>")
        return 1
    home = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
    try:
        with open(argv[1], encoding="utf-8") as f:
            job = json.load(f)["job"]
        contents = job["content"]
        plugins = [(c["reader"]["name"], c["writer"]["name"]) for c in contents]
    except (OSError, ValueError, KeyError, TypeError) as e:
        print("DataX job file %s is not a DataX job: %s" % (argv[1], e))
        return 1
    now = datetime.datetime.now()
    lines = ["DataX stand-in run at %s" % now.strftime("%Y-%m-%d %H:%M:%S"),
             "job file: %s" % argv[1],
             "channels: %s" % job.get("setting", {}).get("speed", {}).get("channel", 1)]
    for reader, writer in plugins:
        lines.append("task: %s -> %s" % (reader, writer))
    lines.append("任务启动时刻 : %s" % now.strftime("%Y-%m-%d %H:%M:%S"))
    lines.append("任务总计耗时 : 0s (stand-in: no data is moved)")
    log_dir = os.path.join(home, "log", now.strftime("%Y-%m-%d"))
    os.makedirs(log_dir, exist_ok=True)
    name = os.path.splitext(os.path.basename(argv[1]))[0]
    with open(os.path.join(log_dir, "%s-%s.log" % (name, now.strftime("%H%M%S%f"))), "w", encoding="utf-8") as log:
        log.write("\n".join(lines) + "\n" + json.dumps(job, ensure_ascii=False) + "\n")
    print("\n".join(lines))
    return 0


if __name__ == "__main__":
    sys.exit(main(sys.argv))
